package app.sdk.request;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.callback.ActionCallback;
import app.client.ChatClient;
import app.error.ChatError;
import app.message.Message;

/**
 * Uploads a photo, video, audio or file message's local file to the chat server's file store
 * (https://host/v1/chat/files, host being the signalling server's name) and then sends the message
 * with the returned URL. A failed upload reports error -2 to the send's callback and sends nothing.
 */
public class FileUploadTask extends AsyncTask<Message, Integer, String> {
    private final ChatClient client;
    private final int requestId;
    private final Message message;

    public FileUploadTask(ChatClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    protected String doInBackground(Message... messages) {
        HttpURLConnection connection = null;
        try {
            File file = new File(message.getFilePath());
            String host = ServerConfig.servers.get(0).getServerName();
            URL url = new URL("https://" + host + "/v1/chat/files?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + client.accessToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            return response.optInt("r", -1) == 0 ? response.getString("filePath") : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String fileUrl) {
        if (fileUrl == null) {
            ActionCallback callback = RequestRegistry.callbacks.get(requestId);
            if (callback != null) {
                callback.onError(new ChatError(-2, "Failed to upload the file."));
            }
            return;
        }
        message.setFileUrl(fileUrl);
        RequestUtils.sendChatMessage(client, requestId, message);
    }
}
