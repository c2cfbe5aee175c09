package app.media;

import android.os.AsyncTask;

import app.message.Message;

import app.callback.ActionCallback;
import app.error.ChatError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Message, Integer, String> {

    private String url;
    private String filePath;
    private ActionCallback listener;

    private InputStream input = null;
    private OutputStream output = null;
    private HttpURLConnection connection = null;

    public FileDownloadTask(String url, String filePath, ActionCallback listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    /**
     * Returns "Success" after the whole body is written, null for a non-200 response or
     * cancellation, and "" for an empty URL or any exception. Only "Success" triggers onSuccess;
     * any other result that reaches onPostExecute deletes the file and reports an error.
     */
    private String downloadFile() {
        if (url == null || url.length() == 0) {
            return "";
        }
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // This is -1 when the server sends no length, and progress is then never reported.
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            File file = new File(filePath);
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // The finally block still closes both streams and disconnects.
                    input.close();
                    return null;
                }
                // total is a long so total * 100 cannot overflow for large files. For example,
                // 2048 of 8192 bytes reports 25. onProgress is called on the background thread.
                total += count;
                // report the progress to the listener
                if (fileLength > 0) // only if total length is known
                    if (listener != null)
                        listener.onProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            return "Success";
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Message... items) {
        return downloadFile();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && result.equals("Success")) {
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            // A failed download leaves no partial file to be taken for a whole one.
            new File(filePath).delete();
            if (listener != null) {
                listener.onError(new ChatError(-1, "Download failed"));
            }
        }
    }
}
