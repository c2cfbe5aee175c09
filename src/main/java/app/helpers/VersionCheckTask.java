package app.helpers;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

public class VersionCheckTask extends AsyncTask<String, String, String> {
    private String latestVersion;
    private Document document;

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
            document = Jsoup.connect("https://play.google.com/store/apps/details?id=com.milatro.stringeex&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com").get();
        } catch (IOException e) {
            // On failure document stays null and the method returns null.
            e.printStackTrace();
        }
        if (document != null) {
            for (Element ele : document.getElementsContainingOwnText("Current Version")) {
                if (ele.siblingElements() != null) {
                    for (Element e : ele.siblingElements()) {
                        latestVersion = e.text();
                    }
                }
            }
        }
        // Null when the fetch fails or no matching element is found.
        return latestVersion;
    }
}
