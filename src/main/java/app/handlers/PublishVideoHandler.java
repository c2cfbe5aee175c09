/*
 * Finishes publishing a local video track after the server answers. On the client's scheduler it
 * parses r and requestId. On success it takes the pending MediaPeer stored under requestId, fills
 * in the server's track, room and peer-connection ids, connects it with the client's context, and
 * then notifies the ActionCallback from RequestRegistry. On failure, the callback gets onError
 * with the server's message or a default text.
 */
package app.handlers;

import org.json.JSONException;

import app.callback.ActionCallback;
import app.error.ChatError;
import app.client.ChatClient;
import app.request.ChatRequest;
import app.sdk.request.RequestRegistry;
import app.call2.MediaPeer;

public class PublishVideoHandler extends RequestHandler 
{
    @Override
    public void handle(final ChatClient client, final ChatRequest request) 
    {
        client.getScheduler().execute(new Runnable() 
        {
            @Override
            public void run()
            {
                request.parse();

                try 
                {
                    int r = request.getInt("r");
                    int requestId = request.getInt("requestId");
                    ActionCallback callback = RequestRegistry.callbacks.get(requestId);
                    
                    if (r == 0) {  // success
                        // The pending peer is taken out of the media peers only on success; on
                        // error it stays there.
                        MediaPeer peer = client.getMediaPeers().get(requestId);
                        // Removal happens before the ids are read, so if one is missing, the
                        // JSONException leaves the peer unconnected and already removed, and the
                        // callback is not told.
                        client.getMediaPeers().remove(requestId);
                        String serverTrackId = request.getString("serverTrackId");
                        String roomId = request.getString("roomId");
                        String serverPcId = request.getString("serverPcId");
                        if(peer != null)
                        {
                            peer.setUserId(client.getProjectId());
                            peer.setMediaId(roomId);
                            peer.setTrackId(serverTrackId);
                            // The server's peer-connection id is stored through setOwnerId, and
                            // the user id is the client's project id.
                            peer.setOwnerId(serverPcId);
                            peer.connectWithStream(client.getContext());
                        }
                        if (callback != null) callback.onSuccess();
                    } else {
                        // Handle error
                        if (callback != null) {
                            callback.onError(new ChatError(r, request.getString("message", "Failed to publish the video track")));
                        }
                    }
                    
                } catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
