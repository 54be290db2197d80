/*
 * Keeps the user's custom raster layers as a JSON array in private preferences, mirrored in an
 * in-memory list. Every read and write of that list goes through this object's lock. It also
 * records which layer is chosen for each profile, and both a list replacement and a new choice
 * then run the single change listener. The static half builds tile sources for a custom raster: an
 * OkHttp interceptor adds the user agent, API key and basic-auth header, and BBOX layers get a
 * formatter that turns tile coordinates into mercator bounds. URL helpers split user input into
 * base URL and tile path, and a second interceptor upgrades z/x/y tiles by stitching four children
 * from the next zoom.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.offline.TileCacheManager;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

/**
 * Online raster layers: the user's custom XYZ / WMS rasters (kept in the "online_layers"
 * preferences and synced with the hub), the one raster chosen to show on the map
 * ({@code active_raster}, SettingsCatalog's map.online.satellite) and the OkHttp helpers the
 * raster tile sources use.
 */
public class OnlineLayerManager {

    private static final String TAG = "OnlineLayerManager";

    /**
     * Preference file and keys; the chosen layer is written under the profile-scoped form of
     * KEY_ACTIVE_RASTER that ProfileManager.activeKey returns, not under the plain key.
     */
    private static final String PREFS_NAME = "online_layers";
    private static final String KEY_CUSTOM_RASTERS = "custom_rasters";
    private static final String KEY_ACTIVE_RASTER = "active_raster";

    /** The built-in raster whose tiles the app has a source for (MapLayerManager's ArcGIS imagery). */
    public static final String ESRI_SATELLITE = "ESRI_SATELLITE";

    /** Half the width of the web-mercator plane, in metres. */
    private static final double MERCATOR_EXTENT = 20037508.342789244;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * In-memory copy of the stored list, filled by the constructor and afterwards only replaced as
     * a whole, always while holding this object's lock.
     */
    private final List<CustomRasterEntry> customRasters = new ArrayList<>();
    /**
     * A single listener, replaced by each setChangeListener call and run on the caller's thread
     * after a list replacement or a new choice; null turns notification off.
     */
    private Runnable changeListener;

    /**
     * A custom raster layer added by the user: an XYZ template ({@code {Z}/{X}/{Y}}) or a WMS
     * GetMap URL with a {@code {BBOX}} placeholder.
     */
    public static class CustomRasterEntry {
        public final String id;
        public final String name;
        /** Base URL; the tile path is appended to it. A WMS url may still carry its query. */
        public final String url;
        public final String tilePath;
        /** Name of the query parameter that carries the API key, or null. */
        public final String keyName;
        public final String apiKey;
        /** True when tiles are requested by bounding box ({@code {BBOX}}) instead of z/x/y. */
        public final boolean useBBOX;
        /** True for a WMS layer, i.e. one with a WMS layer name. */
        public final boolean isWms;
        public final String wmsLayer;
        public final String wmsVersion;
        public final String authUser;
        public final String authPass;

        public CustomRasterEntry(String id, String name, String url, String tilePath,
                                 String keyName, String apiKey, boolean useBBOX,
                                 String wmsLayer, String wmsVersion,
                                 String authUser, String authPass) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.tilePath = tilePath;
            this.keyName = keyName;
            this.apiKey = apiKey;
            this.useBBOX = useBBOX;
            this.wmsLayer = wmsLayer;
            this.wmsVersion = wmsVersion;
            this.authUser = authUser;
            this.authPass = authPass;
            // Derived from the layer name rather than stored, so the isWms value written by toJson
            // is never read back; an empty layer name counts as no WMS.
            this.isWms = wmsLayer != null && !wmsLayer.isEmpty();
        }

        /**
         * JSON form, with the keys the hub sends back. Null values are left out.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("name", name);
            obj.put("url", url);
            obj.put("tilePath", tilePath);
            // putOpt drops null optional fields, and fromJson reads an absent field back as null.
            obj.putOpt("keyName", keyName);
            obj.putOpt("apiKey", apiKey);
            obj.put("useBBOX", useBBOX);
            obj.put("isWms", isWms);
            obj.putOpt("wmsLayer", wmsLayer);
            obj.putOpt("wmsVersion", wmsVersion);
            obj.putOpt("authUser", authUser);
            obj.putOpt("authPass", authPass);
            return obj;
        }

        static CustomRasterEntry fromJson(JSONObject obj) {
            // Missing required strings become empty and a missing flag becomes false; empty
            // optional strings turn into null, so an entry keeps the same null fields after a trip
            // through toJson.
            return new CustomRasterEntry(
                    obj.optString("id", ""),
                    obj.optString("name", ""),
                    obj.optString("url", ""),
                    obj.optString("tilePath", ""),
                    emptyToNull(obj.optString("keyName", null)),
                    emptyToNull(obj.optString("apiKey", null)),
                    obj.optBoolean("useBBOX", false),
                    emptyToNull(obj.optString("wmsLayer", null)),
                    emptyToNull(obj.optString("wmsVersion", null)),
                    emptyToNull(obj.optString("authUser", null)),
                    emptyToNull(obj.optString("authPass", null)));
        }

        private static String emptyToNull(String s) {
            return s == null || s.isEmpty() ? null : s;
        }
    }

    public OnlineLayerManager(Context context) {
        // The application context is kept when there is one; if getApplicationContext returns
        // null, the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored list is read only once, here; later changes come only through
        // replaceCustomRasters.
        loadCustomRasters();
    }

    // ===================== CUSTOM RASTERS =====================

    /** Snapshot of the custom rasters, in the order they were added. */
    public synchronized List<CustomRasterEntry> getCustomRasters() {
        // Returns a copy, so callers can iterate over it while another thread replaces the list.
        return new ArrayList<>(customRasters);
    }

    /** Replace every custom raster (e.g. with the hub's list) and persist the new list. */
    public synchronized void replaceCustomRasters(List<CustomRasterEntry> entries) {
        customRasters.clear();
        if (entries != null) {
            for (CustomRasterEntry e : entries) {
                // Null items are dropped; duplicates and order are kept exactly as given.
                if (e != null) customRasters.add(e);
            }
        }
        // Saved before the listener runs, so a listener that reads the preferences again sees the
        // new list.
        saveCustomRasters();
        if (changeListener != null) changeListener.run();
    }

    // ===================== CHOSEN LAYER =====================

    /** Hears a change of the chosen layer or of the custom rasters. */
    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    /** The layers offered: id -> name, the built-in raster first, then the custom rasters. */
    public synchronized Map<String, String> getLayers() {
        Map<String, String> layers = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order; a custom id equal to ESRI_SATELLITE or to an
        // earlier custom id overwrites that name but keeps the first position.
        layers.put(ESRI_SATELLITE, context.getString(R.string.online_layers_esri_satellite));
        for (CustomRasterEntry e : customRasters) layers.put(e.id, e.name);
        return layers;
    }

    /** The chosen layer's id ("" for none), from the active profile (slot 0 also reads the plain key). */
    public String getActiveRaster() {
        ProfileManager pm = ProfileManager.getInstance(context);
        // Example: if the scoped key is absent and the active slot is 0, a value under the plain
        // key is returned; any other slot without its own value gets "", meaning no layer.
        String scoped = pm.activeKey(KEY_ACTIVE_RASTER);
        if (prefs.contains(scoped)) return prefs.getString(scoped, "");
        return pm.getActiveSlotId() == 0 ? prefs.getString(KEY_ACTIVE_RASTER, "") : "";
    }

    /** Chooses the layer to show ("" for none). */
    public void setActiveRaster(String id) {
        // Always written under the scoped key, so the plain key is only ever read, never updated
        // here.
        prefs.edit().putString(ProfileManager.getInstance(context).activeKey(KEY_ACTIVE_RASTER), id).apply();
        if (changeListener != null) changeListener.run();
    }

    /** The chosen custom raster, or null when none (or a built-in one) is chosen. */
    public synchronized CustomRasterEntry getActiveCustomRaster() {
        // An id matching no custom raster, such as ESRI_SATELLITE or "", yields null; if ids
        // repeat, the first match wins.
        String id = getActiveRaster();
        for (CustomRasterEntry e : customRasters) if (e.id.equals(id)) return e;
        return null;
    }

    /**
     * Tile source of a custom raster: its URL and tile path, the API key as a query parameter and
     * the basic-auth login on each request; WMS tiles are asked for by their bounding box.
     */
    public static BitmapTileSource createTileSource(CustomRasterEntry e) {
        // The interceptor runs for every tile request and captures e, whose final fields fix the
        // key and login for the life of the source.
        OkHttpClient.Builder http = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder req = chain.request().newBuilder().header("User-Agent", "DMDPlayGround/1.0");
            if (e.keyName != null && e.apiKey != null) {
                req.url(chain.request().url().newBuilder().addQueryParameter(e.keyName, e.apiKey).build());
            }
            if (e.authUser != null) {
                // A user without a password is sent with an empty password; a password without a
                // user sends no Authorization header.
                req.header("Authorization", Credentials.basic(e.authUser, e.authPass != null ? e.authPass : ""));
            }
            return chain.proceed(req.build());
        });
        // Zoom is limited to 2 through 19, whatever the server offers.
        BitmapTileSource source = BitmapTileSource.builder().url(e.url).tilePath(e.tilePath)
                .zoomMin(2).zoomMax(19).httpFactory(new OkHttpEngine.OkHttpFactory(http)).build();
        // Only BBOX layers need this formatter; otherwise the source's default formatter fills in
        // the z/x/y placeholders.
        if (e.useBBOX) source.setUrlFormatter(BBOX_FORMATTER);
        return source;
    }

    /** Tile paths with {BBOX}: the tile's web-mercator bounds, as a WMS GetMap asks for them. */
    private static final UrlTileSource.TileUrlFormatter BBOX_FORMATTER = (source, tile) -> {
        // Tile edge in metres at this zoom. Example: zoom 1, tile x 1, y 0 gives size 20037508.34,
        // minX 0 and maxY 20037508.34, so the box is 0.00,0.00,20037508.34,20037508.34.
        double size = 2 * MERCATOR_EXTENT / (1 << tile.zoomLevel);
        double minX = -MERCATOR_EXTENT + tile.tileX * size;
        double maxY = MERCATOR_EXTENT - tile.tileY * size;
        StringBuilder sb = new StringBuilder();
        // A part equal to BBOX is the placeholder and gets the box; every other part, including
        // other placeholders, is copied literally.
        for (String part : source.getTilePath()) {
            // Locale.US keeps '.' as the decimal separator on any device locale; the order is
            // minX, minY, maxX, maxY.
            sb.append("BBOX".equals(part) ? String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f",
                    minX, maxY - size, minX + size, maxY) : part);
        }
        return sb.toString();
    };

    private synchronized void loadCustomRasters() {
        customRasters.clear();
        String raw = prefs.getString(KEY_CUSTOM_RASTERS, null);
        // With no stored value, or an empty one, the list stays empty.
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Items that are not JSON objects are skipped; a string that cannot be parsed as
                // an array leaves the list empty and only logs a warning.
                if (obj != null) customRasters.add(CustomRasterEntry.fromJson(obj));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Stored custom rasters unreadable: " + e.getMessage());
        }
    }

    /**
     * Runs under the lock held by replaceCustomRasters; an entry that fails to serialize is left
     * out of the saved array but stays in memory until the next load.
     */
    private void saveCustomRasters() {
        JSONArray arr = new JSONArray();
        for (CustomRasterEntry e : customRasters) {
            try {
                arr.put(e.toJson());
            } catch (JSONException ex) {
                Log.w(TAG, "Custom raster " + e.id + " not saved: " + ex.getMessage());
            }
        }
        prefs.edit().putString(KEY_CUSTOM_RASTERS, arr.toString()).apply();
    }

    // ===================== URL HELPERS =====================

    /**
     * WMS GetMap URL for 256 px web-mercator tiles, with a {@code {BBOX}} placeholder for the
     * tile's bounding box. WMS 1.3.0 names the projection CRS, older versions SRS.
     */
    public static String buildWmsGetMapUrl(String baseUrl, String layer, String format, String version) {
        // Example: version null gives VERSION=1.1.1 with SRS=EPSG:3857, while "1.3.0" gives
        // CRS=EPSG:3857.
        String v = (version == null || version.isEmpty()) ? "1.1.1" : version;
        String crsKey = "1.3.0".equals(v) ? "CRS" : "SRS";
        StringBuilder sb = new StringBuilder(baseUrl != null ? baseUrl : "");
        // Uses '&' when the base URL already has a query, '?' otherwise.
        sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
        sb.append("SERVICE=WMS&REQUEST=GetMap");
        sb.append("&VERSION=").append(v);
        // Only the layer name is URL-encoded; the format is appended as given.
        sb.append("&LAYERS=").append(encode(layer));
        sb.append("&STYLES=");
        sb.append("&FORMAT=").append(format != null ? format : "image/png");
        sb.append("&TRANSPARENT=TRUE");
        sb.append('&').append(crsKey).append("=EPSG:3857");
        sb.append("&WIDTH=256&HEIGHT=256");
        // A literal placeholder, left for the tile source's BBOX formatter to fill for each tile.
        sb.append("&BBOX={BBOX}");
        return sb.toString();
    }

    /**
     * Split a tile URL template into {base URL, tile path}. The tile path starts at the
     * query of a WMS URL or at the last '/' before the first placeholder, and its
     * placeholders are written the way the tile sources expect them ({Z}, {X}, {Y}, {BBOX}).
     * A URL without a placeholder is returned whole with an empty tile path.
     */
    public static String[] parseCustomUrl(String url) {
        if (url == null) return new String[]{"", ""};
        String u = url.trim();
        // Example: host/tiles/{z}/{x}/{y}.png has its first brace after /tiles, so the split is at
        // that slash: base host/tiles, path /{Z}/{X}/{Y}.png.
        int brace = u.indexOf('{');
        if (brace < 0) return new String[]{u, ""};
        int query = u.indexOf('?');
        int split;
        // A '?' before the first placeholder splits at the query: host/wms?LAYERS=a&BBOX={bbox}
        // becomes host/wms and ?LAYERS=a&BBOX={BBOX}.
        if (query >= 0 && query < brace) {
            split = query;
        } else {
            split = u.lastIndexOf('/', brace);
            // With no slash before the brace, the split is at the brace itself, so the base is
            // everything before it.
            if (split < 0) split = brace;
        }
        String base = u.substring(0, split);
        // Only the all-lowercase forms are rewritten; mixed-case placeholders stay as typed.
        String path = u.substring(split)
                .replace("{z}", "{Z}")
                .replace("{x}", "{X}")
                .replace("{y}", "{Y}")
                .replace("{bbox}", "{BBOX}");
        return new String[]{base, path};
    }

    private static String encode(String s) {
        if (s == null) return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return s;
        }
    }

    // ===================== SUPERSAMPLING =====================

    /**
     * Interceptor that replaces a tile of zoom z (minZoom &lt;= z &lt; maxZoom) by its four
     * children of zoom z+1 stitched into one image of twice the size, so raster imagery
     * stays sharp on dense screens. Below minZoom, at maxZoom and for WMS sources the request
     * goes through unchanged; if any child fails, the original tile is fetched instead.
     */
    public static Interceptor createSupersampleInterceptor(int minZoom, int maxZoom,
                                                           TileCacheManager.TilePathFormat format) {
        return chain -> {
            Request req = chain.request();
            // WMS tiles are addressed by bounding box, not by z/x/y path segments, so they are
            // never supersampled.
            if (format == TileCacheManager.TilePathFormat.WMS) return chain.proceed(req);

            HttpUrl url = req.url();
            List<String> segs = url.pathSegments();
            int n = segs.size();
            // Needs at least three path segments; the last three are read as z followed by x and
            // y, or by y and x for ZYX.
            if (n < 3) return chain.proceed(req);
            String last = segs.get(n - 1);
            String ext = "";
            // The extension, from the first dot on, is split off and put back on each child's last
            // segment.
            int dot = last.indexOf('.');
            if (dot >= 0) {
                ext = last.substring(dot);
                last = last.substring(0, dot);
            }
            int z, x, y;
            try {
                z = Integer.parseInt(segs.get(n - 3));
                int a = Integer.parseInt(segs.get(n - 2));
                int b = Integer.parseInt(last);
                if (format == TileCacheManager.TilePathFormat.ZYX) {
                    y = a;
                    x = b;
                } else {
                    x = a;
                    y = b;
                }
            } catch (NumberFormatException e) {
                // A non-numeric segment means the URL is not a tile path, so the request passes
                // through.
                return chain.proceed(req);
            }
            // Example with minZoom 10 and maxZoom 18: z 9 and z 18 pass through unchanged, while z
            // 10 to 17 are stitched.
            if (z < minZoom || z >= maxZoom) return chain.proceed(req);

            Bitmap[] children = new Bitmap[4];
            boolean jpeg = false;
            try {
                for (int i = 0; i < 4; i++) {
                    // Child i goes to column i&1 and row i>>1. For z 5, x 10, y 20 the children at
                    // z 6 are (20,40), (21,40), (20,41) and (21,41), top-left first.
                    int cx = 2 * x + (i & 1);
                    int cy = 2 * y + (i >> 1);
                    String a = String.valueOf(format == TileCacheManager.TilePathFormat.ZYX ? cy : cx);
                    String b = (format == TileCacheManager.TilePathFormat.ZYX ? cx : cy) + ext;
                    HttpUrl childUrl = url.newBuilder()
                            .setPathSegment(n - 3, String.valueOf(z + 1))
                            .setPathSegment(n - 2, a)
                            .setPathSegment(n - 1, b)
                            .build();
                    Request childReq = req.newBuilder().url(childUrl).build();
                    // Each child response is closed once read; a failed status, a missing body or
                    // an image that cannot be decoded makes the interceptor fetch the original
                    // tile instead.
                    try (Response resp = chain.proceed(childReq)) {
                        ResponseBody body = resp.body();
                        if (!resp.isSuccessful() || body == null) return fallback(chain, req, children);
                        MediaType ct = body.contentType();
                        // A single JPEG child makes the whole stitched tile JPEG; otherwise PNG
                        // output keeps transparency.
                        if (ct != null && "jpeg".equalsIgnoreCase(ct.subtype())) jpeg = true;
                        byte[] bytes = body.bytes();
                        children[i] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    if (children[i] == null) return fallback(chain, req, children);
                }

                // The first child's size sets the cell size; a child of another size is scaled
                // into its cell by drawBitmap.
                int cw = children[0].getWidth();
                int ch = children[0].getHeight();
                Bitmap out = Bitmap.createBitmap(cw * 2, ch * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                for (int i = 0; i < 4; i++) {
                    int left = (i & 1) * cw;
                    int top = (i >> 1) * ch;
                    canvas.drawBitmap(children[i], null, new Rect(left, top, left + cw, top + ch), null);
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 90 affects only JPEG; PNG output is lossless and ignores it.
                out.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, bos);
                // Only the encoded bytes leave the interceptor, so every bitmap is freed right
                // after compression.
                out.recycle();
                recycleAll(children);
                // A built 200 response carrying the stitched bytes takes the place of the original
                // tile, so the tile source decodes it like any download.
                return new Response.Builder()
                        .request(req)
                        .protocol(Protocol.HTTP_1_1)
                        .code(200)
                        .message("OK")
                        .body(ResponseBody.create(bos.toByteArray(),
                                MediaType.parse(jpeg ? "image/jpeg" : "image/png")))
                        .build();
            } catch (java.io.IOException e) {
                // A network error on a child frees the decoded children and propagates to the
                // caller; no fallback fetch is attempted.
                recycleAll(children);
                throw e;
            }
        };
    }

    private static Response fallback(Interceptor.Chain chain, Request req, Bitmap[] children)
            throws java.io.IOException {
        // Frees whatever was decoded before retrying the single original tile.
        recycleAll(children);
        return chain.proceed(req);
    }

    private static void recycleAll(Bitmap[] bitmaps) {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                // Each slot is nulled, so a later recycleAll on the same array cannot recycle a
                // bitmap twice.
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }
}
