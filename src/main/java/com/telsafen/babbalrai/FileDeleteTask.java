/*
 * Runs the deletes in doInBackground and hands the combined result to the callback in
 * onPostExecute, on the main thread.
 */
package com.telsafen.babbalrai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether all of them were deleted.
 */
public class FileDeleteTask
  extends AsyncTask<String, Void, Boolean>
{
  public interface FileDeleteCallback
  {
    void onDeleteResult(boolean isDeleted);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback aCallback)
  {
    this.callback = aCallback;
  }

  @Override
  protected Boolean doInBackground(String... aPaths)
  {
    boolean aDeleted = true;
    for (String aPath : aPaths)
    {
      // The non-short-circuit &= still tries every remaining path after one fails; with no paths
      // the result stays true.
      aDeleted &= new File(aPath).delete();
    }
    return aDeleted;
  }

  @Override
  protected void onPostExecute(Boolean aDeleted)
  {
    this.callback.onDeleteResult(aDeleted);
  }
}
