package com.mivorio.dev679314.app844633;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false whenever File.delete() fails, for
        // example when there is no such file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, after the background deletion has finished.
        callback.onDeleteResult(deleted);
    }
}
