package stubs;

/**
 * Registers every area of the stand-in REST API with the server.
 */
final class StubApis {

    private StubApis() {
    }

    static void registerAll() {
        AuthApi.register();
        CallTokenApi.register();
        ContactsApi.register();
        ContactDetailApi.register();
        SettingsApi.register();
        TicketsApi.register();
        ChatFilesApi.register();
        CallsApi.register();
    }
}
