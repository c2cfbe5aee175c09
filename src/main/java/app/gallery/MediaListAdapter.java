/*
 * RecyclerView adapter for the attach picker. Position 0 is a camera tile, and each later position
 * shows one MediaItem, shifted by one. getItemViewType picks the tile kind, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it and wires its click. Media clicks go
 * to the ChatFragment, which dismisses the attach dialog and sends the file. The camera tile asks
 * the hosting ConversationActivity to open the camera.
 */
package app.gallery;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.milatro.chat.ui.kit.activity.ConversationActivity;
import com.milatro.stringeex.R;

import java.io.File;
import java.util.List;

import app.chat.ChatFragment;
import app.helpers.ChatUtils;
import app.model.ImageItem;
import app.model.MediaItem;
import app.model.VideoItem;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view-type codes returned by getItemViewType; -1 marks an item of neither media
     * kind.
     */
    private static final int IMAGE = 0;
    private static final int VIDEO = 1;
    private static final int CAMERA = 2;

    private Context context;
    private List<MediaItem> items;
    private ChatFragment actions;

    public MediaListAdapter(Context context, ChatFragment actions, List<MediaItem> items) {
        this.context = context;
        this.items = items;
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        // The count is one more than the list size to make room for the camera tile, e.g. three
        // media items give four positions, 0 to 3.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The first position is the camera tile
        if (position == 0) {
            return CAMERA;
        }
        // Position p maps to list index p - 1, so position 1 is the first media item.
        if (items.get(position - 1) instanceof ImageItem) {
            return IMAGE;
        }
        if (items.get(position - 1) instanceof VideoItem) {
            return VIDEO;
        }
        // For -1, onCreateViewHolder matches no case and returns null.
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Deriving the type again from the position keeps the casts below in step with the holder
        // created for that type. A new click listener is set on every bind, replacing the one from
        // the holder's last use.
        switch (getItemViewType(position)) {
            case IMAGE:
                final ImageItem image = (ImageItem) items.get(position - 1);
                ImageViewHolder imageHolder = (ImageViewHolder) holder;
                imageHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The attach dialog is dismissed before the send starts, which scales a
                        // copy in the cache, not the user's photo.
                        actions.dismissAttachDialog();
                        // Calling getPath on the returned Uri hands sendImage a file path rather
                        // than a Uri string.
                        actions.sendImage(ChatUtils.copyToCache(context, Uri.fromFile(new File(image.getPath()))).getPath());
                    }
                });
                Glide.with(context).load(image.getPath()).into(imageHolder.thumbView);
                break;
            case VIDEO:
                final VideoItem video = (VideoItem) items.get(position - 1);
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                videoHolder.durationView.setText(video.getDuration());
                videoHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actions.dismissAttachDialog();
                        actions.sendAudio(new File(video.getPath()));
                    }
                });
                Glide.with(context).load(video.getPath()).into(videoHolder.thumbnailView);
                break;
            case CAMERA:
                // The camera tile needs no binding, because its click listener is set once in the
                // CameraViewHolder constructor.
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case IMAGE:
                View view = inflater.inflate(R.layout.item_image, parent, false);
                ImageViewHolder holder = new ImageViewHolder(view);
                return holder;
            case VIDEO:
                view = inflater.inflate(R.layout.item_video, parent, false);
                VideoViewHolder videoHolder = new VideoViewHolder(view);
                return videoHolder;
            case CAMERA:
                view = inflater.inflate(R.layout.item_camera, parent, false);
                CameraViewHolder cameraViewHolder = new CameraViewHolder(view);
                return cameraViewHolder;
        }
        return null;
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {
        CameraViewHolder(View itemView) {
            super(itemView);
            // The context must be a ConversationActivity, or the cast throws when the tile is
            // tapped. The camera is opened before the dialog is dismissed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ConversationActivity) context).openCamera((ConversationActivity) context);
                    actions.dismissAttachDialog();
                }
            });
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView durationView;
        ImageView thumbnailView;

        /**
         * Views are looked up once per holder, so binding only sets text, images and listeners.
         */
        VideoViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            durationView = itemView.findViewById(R.id.videoduration);
            thumbnailView = itemView.findViewById(R.id.videothumbnail);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView thumbView;

        ImageViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            thumbView = itemView.findViewById(R.id.imgHinh);
        }
    }
}
