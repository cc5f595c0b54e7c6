// Part of the stand-in (replacement) server for the Periscope and Twitter hosts: the data folder
// of broadcasts it answers from, and the sample broadcasts it makes when that folder is empty.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Layout: {@code <data>/<id>/broadcast.json} (the Broadcast fields plus user, n_watching, live,
 * encrypted, key, iv, status_id), {@code <id>/chunk_N.ts} (the widest variant, or the live
 * stream), {@code <id>/narrow/chunk_N.ts} (another variant of a replay: each subfolder of
 * segments is one), {@code <id>/thumb.jpg}, and {@code following.json} (the users each signed-in
 * user follows).
 * It is read from disk on every request, so broadcasts added while the server runs are served.
 */
final class BroadcastStore {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Pattern ID = Pattern.compile("\\w+");
    private static final Pattern SEGMENT = Pattern.compile("\\w+\\.ts");
    private static final Pattern NUMBER = Pattern.compile("(\\d+)\\.ts$");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> RESOLUTIONS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Who follows whom: {@code {"<signed-in user>": ["<followed user>", ...]}}. */
    private static final String FOLLOWING = "following.json";

    private final File dir;

    BroadcastStore(File dir) {
        this.dir = dir;
    }

    File dir() {
        return dir;
    }

    /** Every held broadcast's metadata, ordered by id. */
    List<JsonObject> all() {
        List<JsonObject> list = new ArrayList<>();
        String[] ids = dir.list();
        if (ids != null) {
            Arrays.sort(ids);
            for (String id : ids) Optional.ofNullable(get(id)).ifPresent(list::add);
        }
        return list;
    }

    /** The metadata of broadcast {@code id}, or null when it is not held. */
    JsonObject get(String id) {
        if (id == null || !ID.matcher(id).matches()) return null;
        try {
            byte[] json = Files.readAllBytes(new File(new File(dir, id), "broadcast.json").toPath());
            JsonObject b = GSON.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
            b.addProperty("id", id);
            return b;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    JsonObject byStatusId(String statusId) {
        for (JsonObject b : all()) if (text(b, "status_id").equals(statusId)) return b;
        return null;
    }

    static boolean flag(JsonObject b, String name) {
        return b.has(name) && b.get(name).getAsBoolean();
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The folders of a broadcast that hold segments: "" (its own folder) and each subfolder, by name. */
    List<String> variantFolders(String id) {
        List<String> folders = new ArrayList<>();
        String[] names = new File(dir, id).list();
        if (names != null) {
            Arrays.sort(names);
            if (!segments(id, "").isEmpty()) folders.add("");
            for (String name : names) if (ID.matcher(name).matches() && !segments(id, name).isEmpty()) folders.add(name);
        }
        return folders;
    }

    /** The segments of a variant folder ("" or a subfolder's name), in playlist order. */
    List<File> segments(String id, String variant) {
        File[] files = new File(new File(dir, id), variant).listFiles((d, name) -> SEGMENT.matcher(name).matches());
        if (files == null) return new ArrayList<>();
        List<File> list = new ArrayList<>(Arrays.asList(files));
        list.sort(Comparator.comparingLong((File f) -> {
            Matcher m = NUMBER.matcher(f.getName());
            return m.find() ? Long.parseLong(m.group(1)) : -1;
        }).thenComparing(File::getName));
        return list;
    }

    /** The peak bits per second of a variant folder's segments (each one second long). */
    long bandwidth(String id, String folder) {
        return 8 * segments(id, folder).stream().mapToLong(File::length).max().orElse(0);
    }

    /** The WxH of a segment's video as ffprobe reads it, or null (no ffprobe, or no video). */
    static String resolution(File segment) {
        String probed = RESOLUTIONS.computeIfAbsent(segment.getPath() + "@" + segment.lastModified(), k -> {
            try {
                Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "stream=width,height", "-of", "csv=p=0:s=x", segment.getPath()).redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+")[0];
                return p.waitFor() == 0 && out.matches("\\d+x\\d+") ? out : "";
            } catch (IOException | InterruptedException e) {
                return "";
            }
        });
        return probed.isEmpty() ? null : probed;
    }

    /** The bytes served for a segment: AES-128-CBC under the broadcast's key and IV if encrypted. */
    static byte[] segmentBytes(JsonObject b, File f) throws Exception {
        byte[] plain = Files.readAllBytes(f.toPath());
        if (!flag(b, "encrypted")) return plain;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(text(b, "key")), "AES"), new IvParameterSpec(hex(text(b, "iv"))));
        return cipher.doFinal(plain);
    }

    /** The broadcast's thumb.jpg, or a picture drawn now from its id. */
    byte[] thumbnail(String id) throws IOException {
        File file = new File(new File(dir, id), "thumb.jpg");
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillOval(20, 12, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Makes the sample broadcasts when the folder holds none. */
    void createSamplesIfEmpty() throws IOException {
        if (!all().isEmpty()) return;
        create("1PlainReplay1", "harbor_cam", "Harbor Cam", "Morning at the harbor", "2026-12-01T10:00:00.000Z", 120, false, false, 3);
        create("1CryptReplay2", "alpine_view", "Alpine View", "Snow on the pass \uD83C\uDFD4", "2026-12-03T08:15:00.000Z", 45, false, true, 3);
        create("1LiveStream03", "city_live", "City Live", "Evening traffic", "2026-12-02T18:30:00.000Z", 310, true, false, 4);
        JsonObject follows = ReplacementServer.obj("snag_user", Arrays.asList("city_live", "harbor_cam"));
        Files.write(new File(dir, FOLLOWING).toPath(), GSON.toJson(follows).getBytes(StandardCharsets.UTF_8));
    }

    /** The user names that {@code user} follows, from following.json (none if it has no list for them). */
    List<String> following(String user) {
        List<String> names = new ArrayList<>();
        try {
            byte[] json = Files.readAllBytes(new File(dir, FOLLOWING).toPath());
            JsonObject follows = GSON.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
            for (JsonElement e : follows.getAsJsonArray(user)) names.add(e.getAsString());
        } catch (IOException | RuntimeException e) {
            // no follow list for this user
        }
        return names;
    }

    private void create(String id, String user, String name, String status, String start, int watching,
                        boolean live, boolean encrypted, int count) throws IOException {
        File folder = new File(dir, id);
        JsonObject b = ReplacementServer.obj("id", id, "user_display_name", name, "username", user,
                "n_total_watching", watching, "status", status, "channel_name", "Public",
                "image_url_small", "/img/" + id + ".jpg", "state", live ? "RUNNING" : "ENDED", "is_locked", false,
                "start", start, "user", ReplacementServer.obj("username", user), "n_watching", live ? watching : 0,
                "live", live, "encrypted", encrypted, "key", hex(random(16)), "iv", hex(random(16)),
                "status_id", String.valueOf(1860000000000000000L + (id.hashCode() & 0xfff)));
        makeSegments(folder, "testsrc=size=64x48:rate=10", count, id);
        if (!live) makeSegments(new File(folder, "narrow"), "testsrc2=size=32x24:rate=10", count, id + "narrow");
        Files.write(new File(folder, "thumb.jpg").toPath(), thumbnail(id));
        Files.write(new File(folder, "broadcast.json").toPath(), GSON.toJson(b).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes chunk_0.ts.. of one second each: ffmpeg's test pattern as MPEG-TS, else plain bytes. */
    private static void makeSegments(File folder, String source, int count, String seed) throws IOException {
        Files.createDirectories(folder.toPath());
        try {
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi", "-i", source,
                    "-t", String.valueOf(count), "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-f", "segment",
                    "-segment_time", "1", "-segment_format", "mpegts", "chunk_%d.ts")
                    .directory(folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() == 0 && new File(folder, "chunk_" + (count - 1) + ".ts").isFile()) return;
        } catch (IOException | InterruptedException e) {
            // no ffmpeg here: plain bytes below
        }
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[188 * 20];
            for (int j = 0; j < bytes.length; j++) bytes[j] = (byte) (j % 188 == 0 ? 0x47 : (seed + i).hashCode() >> (j % 24));
            Files.write(new File(folder, "chunk_" + i + ".ts").toPath(), bytes);
        }
    }

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
