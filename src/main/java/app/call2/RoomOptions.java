package app.call2;

/**
 * What the server lets this user do in a room, as the join reply states it.
 */
public class RoomOptions {

    private final String userId;
    private boolean permissionControlRoom;
    private boolean permissionPublish;
    private boolean permissionSubscribe;

    public RoomOptions(String userId) {
        this.userId = userId;
    }

    public void setPermissionControlRoom(boolean permissionControlRoom) {
        this.permissionControlRoom = permissionControlRoom;
    }

    public void setPermissionPublish(boolean permissionPublish) {
        this.permissionPublish = permissionPublish;
    }

    public void setPermissionSubscribe(boolean permissionSubscribe) {
        this.permissionSubscribe = permissionSubscribe;
    }
}
