package app.helpers;

import android.os.AsyncTask;

import i7.c_2;

import java.io.IOException;

public class VersionCheckTask extends AsyncTask<String, String, String> {
    private String latestVersion;
    private l7.g_2 document;

    /**
     * Compares dot-separated integer parts left to right. "1.2" vs "1.10" gives true since 2 < 10.
     * Null input gives false. A non-numeric part throws NumberFormatException.
     */
    public boolean isNewerVersion(String currentVersion, String latestVersion) {
        if (currentVersion == null || latestVersion == null) {
            return false;
        }

        // Tách số phiên bản thành các phần
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");

        // So sánh từng phần của số phiên bản
        for (int i = 0; i < Math.min(currentParts.length, latestParts.length); i++) {
            int currentPart = Integer.parseInt(currentParts[i]);
            int latestPart = Integer.parseInt(latestParts[i]);

            if (currentPart < latestPart) {
                return true; // Phiên bản mới hơn
            } else if (currentPart > latestPart) {
                return false; // Phiên bản hiện tại cao hơn
            }
        }

        // Nếu tất cả các phần đều bằng nhau, kiểm tra xem có phần nào còn dư không
        if (currentParts.length != latestParts.length) {
            return currentParts.length <= latestParts.length;
        }

        return false; // Hai phiên bản bằng nhau
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Fetches the store page with a 30000 ms timeout.
            document = c_2.a("https://play.google.com/store/apps/details?id=com.milatro.stringeex&hl=en")
                    .a(30000)
                    .c("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .b("http://www.google.com").get();
        } catch (IOException e) {
            // On failure document stays null and the method returns null.
            e.printStackTrace();
        }
        if (document != null) {
            for (l7.i_2 ele : document.j0("Current Version")) {
                if (ele.y0() != null) {
                    for (l7.i_2 e : ele.y0()) {
                        latestVersion = storage.B0();
                    }
                }
            }
        }
        // Null when the fetch fails or no matching element is found.
        return latestVersion;
    }
}
