/*
 * Downloads an announcement image over HTTPS. Redirects are followed by hand, up to five of them.
 * If the response is an HTML page, the code pulls one og:image or twitter:image URL from the page
 * and fetches that once. Every URL, whether the start URL, a redirect target or a page link, goes
 * through checked before it is opened. The Opener interface decides how connections are made: the
 * public overload uses URL.openConnection. Bodies are capped at 6 MiB for images and 1 MiB for
 * HTML, by declared length and by bytes actually read.
 */
package id.biz.satset.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnouncementImage {
    public static final int IMAGE_LIMIT = 6 * 1024 * 1024;

    interface Opener {
        HttpURLConnection open(URL url) throws IOException;
    }

    public static byte[] fetch(String source) throws IOException {
        return fetch(source, url -> (HttpURLConnection) url.openConnection());
    }

    static byte[] fetch(String source, Opener opener) throws IOException {
        URL url = checked(source);
        Set<String> visited = new HashSet<>(); int redirects = 0; int htmlDepth = 0;
        // add returns false for a URL already fetched in this call, which ends the loop with
        // "Redirect loop" instead of fetching it again.
        while (visited.add(url.toExternalForm())) {
            HttpURLConnection c = opener.open(url);
            try {
                // Automatic redirects are off so that each hop is re-validated by checked and
                // counted against the five-redirect limit.
                c.setConnectTimeout(8000); c.setReadTimeout(12000); c.setInstanceFollowRedirects(false);
                c.setRequestProperty("Accept", "image/webp,image/jpeg,image/png,image/*;q=0.8,text/html;q=0.5");
                c.setRequestProperty("User-Agent", "SatSet-Announcement/1.9.4");
                int status = c.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    if (++redirects > 5) throw new IOException("Too many redirects");
                    String location = c.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect target");
                    // Location may be relative; it is resolved against the current URL before
                    // validation.
                    url = checked(new URL(url, location).toExternalForm()); continue;
                }
                if (status != 200) throw new IOException("Image HTTP " + status);
                String type = c.getContentType();
                boolean html = type != null && type.toLowerCase(Locale.ROOT).contains("text/html");
                int limit = html ? 1024 * 1024 : IMAGE_LIMIT;
                // Content-Length is -1 when unknown, which passes here, so read still enforces the
                // same limit while streaming.
                if (c.getContentLengthLong() > limit) throw new IOException("Image too large");
                try (InputStream in = c.getInputStream()) { byte[] bytes = read(in, limit); if (!html) return bytes;
                    // One HTML hop is allowed; if the extracted link also returns HTML, the fetch
                    // fails.
                    if (++htmlDepth > 1) throw new IOException("Image link points to another page");
                    String nested = pageImage(new String(bytes, "UTF-8")); if (nested.isEmpty()) throw new IOException("Page has no image metadata");
                    url = checked(new URL(url, nested).toExternalForm());
                }
            } finally { c.disconnect(); }
        }
        throw new IOException("Redirect loop");
    }

    static URL checked(String source) throws IOException {
        if (source == null || source.length() > 8192) throw new IOException("Invalid image URL");
        URL url = new URL(source.trim());
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null) throw new IOException("Image must use public HTTPS");
        return url;
    }

    /**
     * Fails as soon as the bytes read would exceed limit. The test is written as size > limit - n
     * so the sum never overflows: with limit 6291456, size 6291000 and n 8192, 6291000 > 6283264
     * throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1;) {
            if (output.size() > limit - n) throw new IOException("Image too large");
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Returns the first og:image content found. Otherwise it returns the last twitter:image
     * content, or an empty string when neither is present.
     */
    static String pageImage(String html) {
        Matcher tags = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        String twitterImage = "";
        while (tags.find()) {
            Map<String, String> attrs = new HashMap<>();
            // Only quoted attribute values are captured; the backreference makes the closing quote
            // match the opening one, and unquoted values are skipped.
            Matcher values = Pattern.compile("([\\w:-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL).matcher(tags.group());
            while (values.find()) attrs.put(values.group(1).toLowerCase(Locale.ROOT), values.group(3));
            // A tag with a property attribute is judged by it; otherwise the name attribute is
            // used.
            String key = attrs.containsKey("property") ? "property" : "name";
            String marker = attrs.get(key); String image = attrs.get("content");
            if (image == null || marker == null) continue;
            // Only these five entities are decoded, so other escapes stay in the URL as written.
            image = image.replace("&amp;", "&").replace("&#38;", "&").replace("&#x26;", "&").replace("&quot;", "\"").replace("&#39;", "'");
            if (marker.equalsIgnoreCase("og:image")) return image;
            if (marker.equalsIgnoreCase("twitter:image")) twitterImage = image;
        }
        return twitterImage;
    }

    private AnnouncementImage() {}
}
