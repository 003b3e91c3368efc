/*
 * Holds one media ad's settings as plain package-private fields. Some fields start with defaults,
 * such as empty strings, a type of 1 and a color string; the rest start at Java's defaults of null
 * or zero. Items holds an optional list of MediaItem entries.
 */
package ir.pelravik;

import java.util.ArrayList;

final class MediaConfig {

    String adId = "-1";
    int type = 1;
    String title = "";
    ArrayList<MediaItem> items;
    String url = "";
    String link = "";
    String filePath = "";
    int skipTime = 0;
    
    int closeTime = 0;
    
    
    String message = "";
    String buttonText = "";
    String imageUrl = "";
    String color = "FFFFFF";
    String startDate;
    String endDate;
    int priority;
    float ratio;
    String key;
    int keyValue;
    int expiresAt;
    String requiredPackages;
    String excludedPackages;
    int status;
    int index;
    String description = "";
    int finishImageSecond;
    String targetPackage = "";
}
