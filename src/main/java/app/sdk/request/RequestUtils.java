/*
 * Builds chat protocol requests and local media helpers for a chat client. Most send methods fill
 * a ChatRequest with a request id and fields, then post it on the client's event bus; if the
 * client has no bus, the request is dropped without error. Ids come from the caller, or from
 * RequestRegistry's shared counter, which is incremented under its lock so concurrent callers get
 * distinct values. Image and video helpers read aspect ratios and write thumbnail files used when
 * sending media messages. Call trace logs go over HTTP through the shared Volley queue instead of
 * the event bus.
 */
package app.sdk.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import app.http.RequestQueues;
import com.android.volley.Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ChatClient;
import app.message.Message;
import app.request.ChatRequest;
import app.protocol.ChatRequestType;

public class RequestUtils {

	/**
	 * Decodes only the image header (no pixel memory) and returns width divided by height, for
	 * example 1200x600 gives 2.0.
	 */
	public static float readAspectRatio(String path) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    return (float) options.outWidth / (float) options.outHeight;
	}
	
	/**
	 * Returns the video's width over height, for example 1920x1080 gives about 1.78. It returns
	 * fallback when a dimension is missing or not positive, or when reading or parsing throws a
	 * RuntimeException.
	 */
	private static double readVideoAspectRatio(String path, double fallback) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			if(w == null || h == null) {
				return fallback;
			}
			float width = Float.parseFloat(w);
			float height = Float.parseFloat(h);
			return (width > 0 && height > 0) ? width / height : fallback;
		} catch (RuntimeException e) {
			return fallback;
		} finally {
			// The retriever is released in every path. A failure while releasing is only logged,
			// so it cannot replace the ratio already chosen.
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes a thumbnail for a video (type 3) or image (type 2) into a hidden ".Thumbnail" folder
	 * beside the source file and returns its absolute path. For other types, or when writing
	 * fails, the path is still returned but no file is written there. Returns "" for a null or
	 * blank path.
	 */
	public static String createThumbnail(String localPath, int messageType) {
		if(localPath == null || localPath.trim().length() == 0) {
			return "";
		}
		
		// Names use the current time to the second, such as thumbnail_20240101_120000.jpeg.
		String fName = "thumbnail_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date()) + ".jpeg";
		
		// Finds the last '/' so "/sdcard/DCIM/a.mp4" yields "/sdcard/DCIM/.Thumbnail". With no
		// slash, idx stays 0 and the folder becomes "/.Thumbnail".
		int idx = 0;
		for(int i=localPath.length() - 1; i >= 0; i--) {
			if(localPath.charAt(i) == '/') {
				idx = i;
				break;
			}
		}
		String directory = localPath.substring(0, idx) + "/.Thumbnail";
		File dir = new File(directory);
		if(!dir.exists()) {
			// mkdir creates only the last folder level, so the parent directory must already
			// exist.
			dir.mkdir();
		}
		File newFile = new File(directory, fName);
		if(messageType == 3) {
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(localPath,
		            MediaStore.Images.Thumbnails.MINI_KIND);
			FileOutputStream out = null;
			try {
			    out = new FileOutputStream(newFile);
			    // A video that cannot be decoded gives a null bitmap. The output file is then
			    // created but left empty.
			    if(bmp != null) {
			        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			    }
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} finally {
			    try {
			        if(out != null) {
			            out.close();
			        }
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		} else if(messageType == 2) {
			// Fits the image inside a 96x96 box while keeping its shape. A ratio of 2.0 gives
			// 96x48, and a ratio of 0.5 gives 48x96.
			int width = 96, height = 96;
			float ratio = readAspectRatio(localPath);
			if(ratio > 1) {
				height = (int)(width / ratio);
			} else {
				width = (int)(height * ratio);
			}
			
			Bitmap bitmap =
			        ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(localPath), 
			        		width, height);
			
			FileOutputStream out = null;
			try {
			    out = new FileOutputStream(newFile);
			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} finally {
			    try {
			        if(out != null) {
			            out.close();
			        }
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
		}
		return newFile.getAbsolutePath();
	}
	
	/**
	 * Builds a TLS socket factory whose context uses the platform's default key and trust
	 * managers, seeded with a fresh SecureRandom.
	 */
	public static SSLSocketFactory createTrustAllSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, new SecureRandom());
        return context.getSocketFactory();
    }
	
	/**
	 * Asks for the conversations named in convIds, passed through unchanged as one string.
	 */
	public static void sendGetConversation(int requestId, ChatClient client, String convIds) {
		ChatRequest req = new ChatRequest(ChatRequestType.GET_CONVERSATION);
		req.put("convIds", convIds);
		req.put("requestId", requestId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(req);
		}
	}
	
	/**
	 * Requests messages of one conversation whose sequence lies between seqGreater and seqSmaller,
	 * with the given sort and limit. The two deleted-message flags are sent as ints.
	 */
	public static void sendChatMessageLoad(int requestId, ChatClient client, String convId, 
			long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMsg, 
			int loadDeletedMsgContent, boolean loadMoreFromServer) {
		ChatRequest request = new ChatRequest(ChatRequestType.CHAT_MESSAGE_LOAD);
		request.put("requestId", requestId);
		request.put("seqGreater", seqGreater);
		request.put("seqSmaller", seqSmaller);
		request.put("convId", convId);
		request.put("sort", sort);
		request.put("limit", limit);
		request.put("loadDeletedMessage", loadDeletedMsg);
		request.put("loadDeletedMessageContent", loadDeletedMsgContent);
		// allowToLoadHistory is only added when true, so a false value leaves the key absent
		// rather than false.
		if(loadMoreFromServer) {
			request.put("allowToLoadHistory", loadMoreFromServer);
		}
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	public static void sendDeleteMessages(int requestId, ChatClient client, String convId,
			List<Message> messages) {
		ChatRequest deleteMsgReq = new ChatRequest(ChatRequestType.DELETE_MESSAGES);
		deleteMsgReq.put("requestId", requestId);
		deleteMsgReq.put("convId", convId);
		JSONArray array = new JSONArray();
		// Message ids are sent in list order. An empty list sends an empty array.
		for(int i=0; i<messages.size(); i++) {
			array.put(messages.get(i).getMessageId());
		}
		deleteMsgReq.put("messageIds", array);
		if(client.getEventBus() != null) {
			client.getEventBus().post(deleteMsgReq);
		}
	}
	
	/**
	 * Posts call trace statistics over HTTP. Each element of traceLogArray must be an object whose
	 * first key is a numeric timestamp.
	 */
	public static void sendCallTraceLog(final Context context, final String requestTag, 
			final String callId, final String token, final JSONArray traceLogArray) {
		JSONObject content = null;
		long endTime = 0L;
		long beginTime = 0L;
		try {
			content = new JSONObject();
			content.put("stats", traceLogArray);
			content.put("callId", callId);
			content.put("platform", 2);
			// Begin time is taken from the first entry's first key and end time from the last
			// entry's first key. An empty array throws JSONException here, which is caught below,
			// so nothing is sent. A non-numeric key throws NumberFormatException, which is not
			// caught.
			JSONObject firstTraceLog = traceLogArray.getJSONObject(0);
			String begin = firstTraceLog.keys().next();
			beginTime = Long.parseLong(begin);
			JSONObject lastTraceLog = traceLogArray.getJSONObject(traceLogArray.length() - 1);
			long end = Long.valueOf(lastTraceLog.keys().next());
			endTime = end;
			
			JSONObject data = new JSONObject();
			try {
				data.put("content", content);
				data.put("call_id", callId);
				data.put("device_id", token);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			// The begin and end times are passed to the response listener, and requestTag is
			// attached to the queued request.
			RequestQueues.sharedQueue(context)
					.add(new TagJsonObjectRequest(Request.Method.POST, "https://api.chat-sdk.example/v1/calltracelog", data, 
							new CallTraceResponseListener(context, callId, endTime, beginTime),
							new CallTraceErrorListener(), requestTag));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the authentication request. The value stored under "accesstoken" is the client's
	 * server address.
	 */
	public static void sendAuthen(ChatClient client) {
		ChatRequest authenMsg = new ChatRequest(ChatRequestType.AUTHEN);
		authenMsg.put("accesstoken", client.getServerAddress());
		synchronized (RequestRegistry.lock) {
			authenMsg.put("requestId", ++RequestRegistry.requestCounter);
		}
		authenMsg.put("sdkVersion", "1.1.8");
		WindowManager wm = (WindowManager) client.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = new Point();
		// API level 13 and later use getSize. Older releases read width and height separately. The
		// result is sent as, for example, "1080x1920".
		if(Build.VERSION.SDK_INT >= 13) {
	        display.getSize(screenSize);
		} else {
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		
		authenMsg.put("screenSize", Integer.toString(screenSize.x) + "x" + Integer.toString(screenSize.y));
		authenMsg.put("platformVersion", Build.VERSION.RELEASE);
		authenMsg.put("deviceName", Build.MODEL);
		authenMsg.put("platform", 2);
		authenMsg.put("deviceId", client.getDeviceId());
		
		// Reuse the stored session id, or create and store a new one
		String sessionId = null;
		if(client.isRegistering()) {
			// While registering, the stored push token is sent as the session id.
			sessionId = client.getPushToken();
		} else {
			// Otherwise a new id is formed as deviceId + "-" + current milliseconds, such as
			// "abc-1700000000000", and stored back so a later registering call reuses it.
			sessionId =  client.getDeviceId() + "-"+ System.currentTimeMillis();
			client.setPushToken(sessionId);
		}
		authenMsg.put("sessionId", sessionId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(authenMsg);
		}
	}
	
	/**
	 * Ends the chat for the given conversation, identified by the caller-supplied request id.
	 */
	public static void sendEndChat(ChatClient client, int requestId, String conversationId) {
		ChatRequest request = new ChatRequest(ChatRequestType.END_CHAT);
		request.put("requestId", requestId);
		request.put("convId", conversationId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Reports a numeric state code for a call.
	 */
	public static void sendCallState(ChatClient client, int requestId, String callId, int code) {
		ChatRequest request = new ChatRequest(ChatRequestType.CALL_STATE);
		request.put("requestId", requestId);
		request.put("callId", callId);
		request.put("code", code);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Serialises a Message into the "message" object. Both content and text carry the message
	 * text, and a type-specific sub-object is added depending on messageType.
	 */
	public static void sendChatMessage(ChatClient client, int requestId, Message message) {
		ChatRequest request = new ChatRequest(ChatRequestType.CHAT_MESSAGE);
		request.put("requestId", requestId);
		
		JSONObject msgToSend = new JSONObject();
		int messageType = message.getType();
		try {
			msgToSend.put("content", message.getText());
			msgToSend.put("text", message.getText());
			msgToSend.put("messageType", messageType);
			JSONObject type = null;
			// Types 1, 12 and any unlisted type carry no sub-object, only text and messageType.
			switch (messageType) {
			case 1:
				break;
			case 2:
				type = new JSONObject();
				type.put("filePath", message.getFileUrl());
				type.put("thumbnail", message.getThumbnail());
				// The stored ratio is used unless a local file path exists, in which case it is
				// re-read from the file.
				double defaultRatio = message.getRatio();
				if(message.getFilePath() != null && message.getFilePath().length() > 0) {
					defaultRatio = readAspectRatio(message.getFilePath());
				}
				type.put("ratio", defaultRatio);
				msgToSend.put("photo", type);
				break;
			case 3:
				type = new JSONObject();
				type.put("filePath", message.getFileUrl());
				type.put("thumbnail", message.getThumbnail());
				defaultRatio = message.getRatio();
				if(message.getFilePath() != null && message.getFilePath().length() > 0) {
					// For video, a failed read keeps the stored ratio because it is passed as the
					// fallback.
					defaultRatio = readVideoAspectRatio(message.getFilePath(), defaultRatio);
				}
				type.put("ratio", defaultRatio);
				type.put("duration", message.getDuration());
				msgToSend.put("video", type);
				break;
			case 4:
				type = new JSONObject();
				type.put("filePath", message.getFileUrl());
				type.put("duration", message.getDuration());
				msgToSend.put("audio", type);
				break;
			case 5:
				type = new JSONObject();
				type.put("filePath", message.getFileUrl());
				type.put("filename", message.getFileName());
				type.put("length", message.getFileLength());
				msgToSend.put("file", type);
				break;
			case 9:
				type = new JSONObject();
				type.put("lat", message.getLatitude());
				type.put("lon", message.getLongitude());
				msgToSend.put("location", type);
				break;
			case 10:
				type = new JSONObject();
				type.put("vcard", message.getContact());
				msgToSend.put("contact", type);
				break;
			case 11:
				type = new JSONObject();
				type.put("category", message.getStickerCategory());
				type.put("name", message.getStickerName());
				msgToSend.put("sticker", type);
				break;
			case 12:
				break;
			default:
				break;
			}
			JSONObject metadata = message.getCustomData();
			if(metadata != null) {
				msgToSend.put("metadata", metadata);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		request.put("message", msgToSend);
		request.put("type", messageType);
		request.put("convId", message.getConversationId());
		// localDbId ties the request to the message's local record.
		request.put("localDbId", message.getLocalId());
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Reports a status for a conversation up to the given message, using its sequence and server
	 * creation time.
	 */
	public static void sendChatMessageReport(ChatClient client, int requestId, Message msg, int status) {
		ChatRequest request = new ChatRequest(ChatRequestType.CHAT_MESSAGE_REPORT);
		request.put("lastMsgSeq", msg.getSequence());
		request.put("lastMsgTimestamp", msg.getServerCreatedAt());
		request.put("status", status);
		request.put("convId", msg.getConversationId());
		request.put("requestId", requestId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Stops a call, drawing a fresh request id from the shared counter rather than taking one from
	 * the caller.
	 */
	public static void sendCallStop(ChatClient client, String callId) {
		ChatRequest callStopRequest = new ChatRequest(ChatRequestType.CALL_STOP);
		synchronized (RequestRegistry.lock) {
			callStopRequest.put("requestId", ++RequestRegistry.requestCounter);
		}
		callStopRequest.put("callId", callId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(callStopRequest);
		}
	}
	
	/**
	 * Registers a push token with fixed values: device type 2, production and voip both true.
	 */
	public static void sendPushDeviceTokenRegister(ChatClient client, String token, String packageName, int requestId) {
		ChatRequest request = new ChatRequest(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER);
		request.put("requestId", requestId);
		request.put("deviceType", 2);
		request.put("production", Boolean.TRUE);
		request.put("voip", Boolean.TRUE);
		request.put("packageName", packageName);
		request.put("deviceToken", token);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Unregisters a push token. configId is sent under the key "userId".
	 */
	public static void sendPushDeviceTokenUnregister(ChatClient client, String token, 
			String packageName, String configId, int projectId, int requestId) {
		ChatRequest request = new ChatRequest(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER);
		request.put("requestId", requestId);
		request.put("deviceType", 2);
		request.put("packageName", packageName);
		request.put("deviceToken", token);
		request.put("projectId", projectId);
		request.put("userId", configId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Same shape as sendCallState, but for a video room call.
	 */
	public static void sendVideoRoomCallState(ChatClient client, int requestId, String callId, int code) {
		ChatRequest request = new ChatRequest(ChatRequestType.VIDEO_ROOM_CALL_STATE);
		request.put("requestId", requestId);
		request.put("callId", callId);
		request.put("code", code);
		if(client.getEventBus() != null) {
			client.getEventBus().post(request);
		}
	}
	
	/**
	 * Ends a video room call, using the shared counter for its request id, as sendCallStop does.
	 */
	public static void sendVideoRoomEndCall(ChatClient client, String callId) {
		ChatRequest videoRoomEndCallRequest = new ChatRequest(ChatRequestType.VIDEO_ROOM_END_CALL);
		synchronized (RequestRegistry.lock) {
			videoRoomEndCallRequest.put("requestId", ++RequestRegistry.requestCounter);
		}
		videoRoomEndCallRequest.put("callId", callId);
		if(client.getEventBus() != null) {
			client.getEventBus().post(videoRoomEndCallRequest);
		}
	}
}
