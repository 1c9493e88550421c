// Stand-in for Minecraft's Util (intermediary class_156), for its link opener. The opener plays the browser of a
// player who approves: it prints the URL, requests it following redirects, and prints the page it ends on.
package net.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    // OperatingSystem
    public static class class_158 {
        private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();

        public void method_670(String uri) {
            System.out.println("[Browser] Opening " + uri);
            browser.sendAsync(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, err) -> System.out.println("[Browser] " + (err != null ? err
                            : response.statusCode() + " " + response.body().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim())));
        }
    }
}
