/*
 * Part of the nitro stand-in (see NitroServer): builds the structure service's screen structures
 * (structure/<root>_<id>[/fragment/<node id>]) and the catalogue and wallet views from the server's
 * state, for the request's user. Template names are the template classes' simple names; cellType
 * values are layout names.
 */
package stubs.nitro;

import com.google.gson.*;

import java.util.*;
import java.util.stream.Collectors;

import static stubs.nitro.NitroServer.*;

class Screens {
    static final String MUSIC_CELL = "renderable_music_cell", TILE_CELL = "renderable_cell_image_top", PLAIN_CELL = "renderable_cell_plain";
    final NitroServer server;
    final Req r;
    final JsonObject user;
    final Set<String> owned;

    Screens(NitroServer server, Req r, JsonObject user) {
        this.server = server;
        this.r = r;
        this.user = user;
        this.owned = server.owned(user);
    }

    NitroServer.Res structure(String name) {
        String page = name, fragment = null;
        int f = name.indexOf("/fragment/");
        if (f >= 0) {
            page = name.substring(0, f);
            fragment = name.substring(f + "/fragment/".length());
        }
        String root = s(server.config, "root") + "_";
        JsonObject built = build(page.startsWith(root) ? page.substring(root.length()) : page);
        if (built == null) fail(404, "STRUCTURE_NOT_FOUND");
        built.addProperty("name", page);
        if (fragment == null) return json(200, built);
        JsonObject node = find(built, fragment);
        if (node == null) fail(404, "FRAGMENT_NOT_FOUND");
        return json(200, node);
    }

    private JsonObject build(String page) {
        switch (page) {
            case "config": return config();
            case "images": return images();
            case "home": return home();
            case "album": return collection("album");
            case "audiobook": return collection("audiobook");
            case "artist": return artist();
            case "song": return track();
            case "genre": return genre();
            case "category": return category();
            case "recommendation": return recommendation();
            case "search": return search();
            case "sayt": return sayt();
            case "userzone": return userZone();
            case "subscriptions": return page("subscriptions", "Subscriptions", node("RenderableRecyclerView", "subscriptions_list", props(),
                    node("RenderableCellMySubscriptions", "my_subscriptions", props("showOwnedSubscriptions", "true", "showAvailableSubscriptions", "true",
                            "showOwnedSubscriptionsEmptyView", "true", "showPurchasableSubscriptionsEmptyView", "true"))));
            case "mywallet": case "wallet": return wallet(page);
            case "purchasehistory": return purchaseHistory();
            case "devicelimit": return deviceLimit();
            case "autoverify": return page("autoverify", "Checking your number", node("RenderableRecyclerView", "autoverify_list", props(),
                    node("RenderableAutomaticVerificationDialog", "autoverify_form", props("title", "Waiting for the SMS",
                            "description", "We sent a PIN to your phone. It is read as soon as it arrives."))));
            case "verify": return page("verify", "Enter your PIN", node("RenderableRecyclerView", "verify_list", props(),
                    node("RenderableVerificationDialog", "verify_form", props("title", "Enter the PIN we sent to", "description", "",
                            "inputDescription", "", "statusText", "", "textInputHint", "PIN", "validationErrorMessage", "The PIN has 4 to 6 digits.",
                            "positiveButtonText", "Verify", "positiveButtonClick", "action://verify", "negativeButtonText", "Cancel",
                            "negativeButtonClick", "action://continue", "action", "Send a new PIN", "actionButtonClick", "action://resendPin",
                            "dismissPopupKey", "verifyPopUp"))));
            case "templates": return page("templates", "Templates", node(null, "favourites", props()), "entries",
                    entries(user == null ? List.of() : ids(user.getAsJsonArray("favourites"))));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- structure nodes

    static JsonObject props(String... kv) {
        return err(kv);
    }

    static JsonObject node(String template, String id, JsonObject props, JsonObject... children) {
        JsonObject o = new JsonObject(), data = new JsonObject();
        if (template != null) o.addProperty("template", template);
        o.addProperty("id", id);
        o.addProperty("name", id);
        data.add("customProperties", props);
        o.add("data", data);
        JsonArray sub = new JsonArray();
        for (JsonObject c : children) sub.add(c);
        o.add("substructure", sub);
        return o;
    }

    private static JsonObject page(String id, String title, JsonObject... children) {
        JsonObject o = node(null, id, props("title", title), children);
        o.getAsJsonObject("data").addProperty("title", title);
        return o;
    }

    private static JsonObject page(String id, String title, JsonObject child, String key, JsonArray values) {
        JsonObject o = page(id, title, child);
        child.getAsJsonObject("data").add(key, values);
        return o;
    }

    private int param(String name, int fallback) {
        String v = q(r, name);
        return v == null || !v.matches("\\d+") ? fallback : Integer.parseInt(v);
    }

    /** A list node whose first child holds one page (offset/limit of the request) of the items under key. */
    private JsonObject list(String template, String id, String cellType, JsonObject props, String key, JsonArray items) {
        int offset = param("offset", 0), limit = param("limit", server.config.get("pageSize").getAsInt());
        JsonArray slice = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) slice.add(items.get(i));
        props.addProperty("cellType", cellType);
        if (cellType.equals(MUSIC_CELL)) props.addProperty("useDefaultImageSize", "false");
        JsonObject page = new JsonObject(), data = new JsonObject();
        data.add(key, slice);
        data.addProperty("x-result-count", offset + "-" + limit + "/" + items.size());
        page.add("data", data);
        page.add("substructure", new JsonArray());
        return node(template, id, props, page);
    }

    private JsonObject list(String id, JsonArray entries) {
        return list("RenderableRecyclerView", id, MUSIC_CELL, props(), "entries", entries);
    }

    private JsonObject header(String id, String title, String subtitle, String clickUrl) {
        JsonObject p = props("title", title, "subtitle", subtitle == null ? "" : subtitle);
        if (clickUrl != null) p.addProperty("clickUrl", clickUrl);
        return node("RenderableHeaderText", id, p);
    }

    static JsonObject find(JsonObject node, String id) {
        if (id.equals(s(node, "id"))) return node;
        JsonArray sub = node.getAsJsonArray("substructure");
        if (sub != null) for (JsonElement c : sub) {
            JsonObject hit = find(c.getAsJsonObject(), id);
            if (hit != null) return hit;
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue views

    String image(JsonObject a) {
        String kind = s(a, "kind"), id = s(a, "id");
        if (kind.equals("track") || kind.equals("chapter")) {
            id = s(a, "parentId");
            kind = kind.equals("track") ? "album" : "audiobook";
        }
        return imageUrl(kind, id);
    }

    String imageUrl(String kind, String id) {
        return r.base + "/images/" + kind + "/" + id + "/{width}x{height}.{suffix}";
    }

    private JsonArray prices(String amount) {
        JsonArray a = new JsonArray();
        if (amount != null) a.add(server.money(amount));
        return a;
    }

    private static JsonArray genres(String... names) {
        JsonArray a = new JsonArray();
        for (String n : names) a.add(err("name", n));
        return a;
    }

    private List<JsonObject> children(JsonObject a) {
        JsonArray parts = a.has("tracks") ? a.getAsJsonArray("tracks") : a.has("chapters") ? a.getAsJsonArray("chapters") : new JsonArray();
        return parts.asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    /** One catalogue article as a list entry / model, in the fields the music cells and headers read. */
    JsonObject entry(JsonObject a) {
        String kind = s(a, "kind"), id = s(a, "id");
        JsonObject o = err("id", id, "title", s(a, kind.equals("artist") ? "name" : "title"), "contentType", server.contentType(a), "imageUrl", image(a));
        if (kind.equals("artist")) {
            o.add("genres", genres(a.getAsJsonArray("genres").asList().stream().map(JsonElement::getAsString).toArray(String[]::new)));
            o.addProperty("clickUrl", "structureref://artist?id=" + id);
            o.add("customProperties", props("clickUrl", "structureref://genre"));
            return licensed(o, id);
        }
        JsonObject collection = a.has("parentId") ? server.article(s(a, "parentId")) : a, artist = server.article(s(collection, "artistId"));
        o.addProperty("subTitle", kind.equals("album") || kind.equals("audiobook") ? s(artist, "name") : s(collection, "title"));
        o.addProperty("artistName", s(artist, "name"));
        o.addProperty("artistId", s(artist, "id"));
        o.addProperty("releaseDate", s(collection, "releaseDate"));
        o.add("genres", genres(s(collection, "genre")));
        o.addProperty("variousArtists", false);
        o.add("prices", prices(server.price(a)));
        if (kind.equals("album") || kind.equals("audiobook")) {
            List<JsonObject> parts = children(a);
            o.addProperty("entryCount", String.valueOf(parts.size()));
            o.addProperty("duration", String.valueOf(parts.stream().mapToInt(p -> p.get("duration").getAsInt()).sum()));
            o.addProperty("clickUrl", "structureref://" + kind + "?id=" + id);
            if (a.has("description")) o.addProperty("description", s(a, "description"));
        } else {
            o.addProperty("duration", s(a, "duration"));
            JsonObject info = err("articleId", s(collection, "id"), "name", s(collection, "title"), "trackNumber", s(a, "number"),
                    "volumeNumber", a.has("volume") ? s(a, "volume") : "1", "artistName", s(artist, "name"));
            info.addProperty("variousArtists", false);
            o.add("collectionInfo", info);
            o.addProperty("clickUrl", kind.equals("track") ? "structureref://song?id=" + id : "structureref://audiobook?id=" + s(collection, "id"));
        }
        return licensed(o, id);
    }

    private JsonObject licensed(JsonObject o, String id) {
        if (owned.contains(id)) o.addProperty("hasValidLicenses", true);
        return o;
    }

    JsonArray entries(Collection<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(entry(server.article(id)));
        return a;
    }

    private static List<String> ids(JsonArray a) {
        return a.asList().stream().map(JsonElement::getAsString).collect(Collectors.toList());
    }

    private List<String> idsOf(String kind, java.util.function.Predicate<JsonObject> filter) {
        return server.articles.values().stream().filter(a -> kind.equals(s(a, "kind")) && filter.test(a)).map(a -> s(a, "id")).collect(Collectors.toList());
    }

    /** The article in the wallet's "article" form (ArticleHelper.normalizeArticle merges it into the wallet item). */
    JsonObject articleJson(JsonObject a) {
        JsonObject o = entry(a);
        o.addProperty("name", s(o, "title"));
        o.addProperty("defaultImageTemplateUrl", s(o, "imageUrl"));
        o.addProperty("licensorName", s(o, "artistName"));
        o.addProperty("isAvailable", true);
        o.addProperty("binarySize", String.valueOf(s(a, "kind").equals("album") || s(a, "kind").equals("audiobook") ? 15846 * children(a).size() : 15846));
        return o;
    }

    JsonObject walletItem(JsonObject w) {
        JsonObject a = server.article(s(w, "articleId")), o = err("id", s(w, "walletId"), "articleId", s(a, "id"));
        if (w.has("created")) o.addProperty("created", s(w, "created"));
        o.addProperty("hasValidLicenses", true);
        o.addProperty("hasUnlimitedLicense", true);
        JsonArray licenses = new JsonArray();
        licenses.add(err("licenseType", "UNLIMITED"));
        o.add("validLicenses", licenses);
        o.add("attributes", new JsonArray());
        JsonObject article = articleJson(a);
        article.addProperty("hasValidLicenses", true);
        o.add("article", article);
        JsonArray children = new JsonArray();
        if (w.has("children")) for (JsonElement c : w.getAsJsonArray("children")) children.add(walletItem(c.getAsJsonObject()));
        o.add("collectionArticles", children);
        return o;
    }

    /** Data of the album/audiobook fragments getAlbum, getAlbumWithSongs and getAudioBookWithChapters. */
    JsonObject collectionData(JsonObject a, boolean withEntries) {
        JsonObject data = entry(a);
        if (withEntries) data.add("collectionEntries", entries(children(a).stream().map(c -> s(c, "id")).collect(Collectors.toList())));
        JsonObject o = node(null, s(a, "id"), props());
        o.add("data", data);
        return o;
    }

    private JsonObject requireKind(String id, String... kinds) {
        JsonObject a = server.article(id);
        if (!Arrays.asList(kinds).contains(s(a, "kind"))) fail(404, "ARTICLE_NOT_FOUND");
        return a;
    }

    // ---------------------------------------------------------------- pages

    private JsonObject config() {
        JsonObject cp = JsonParser.parseString(server.config.getAsJsonObject("clientConfig").toString().replace("{base}", r.base)).getAsJsonObject();
        JsonObject o = page("config", "config");
        o.getAsJsonObject("data").add("customProperties", cp);
        for (Map.Entry<String, JsonElement> p : server.config.getAsJsonObject("popups").entrySet()) {
            JsonObject popup = node(null, "popup_" + p.getKey(), p.getValue().getAsJsonObject().deepCopy());
            popup.getAsJsonObject("data").addProperty("title", p.getKey());
            o.getAsJsonArray("substructure").add(popup);
        }
        return o;
    }

    private JsonObject images() {
        JsonObject o = page("images", "images");
        JsonArray sub = o.getAsJsonArray("substructure");
        sub.add(imageRecord("logo", imageUrl("logo", "logo"), props()));
        for (JsonElement g : server.catalogue.getAsJsonArray("genres"))
            sub.add(imageRecord("genre_" + s(g.getAsJsonObject(), "id"), imageUrl("genre", s(g.getAsJsonObject(), "id")), props("id", s(g.getAsJsonObject(), "id"))));
        for (JsonElement t : server.catalogue.getAsJsonArray("subscriptionTypes"))
            sub.add(imageRecord("subscription_" + s(t.getAsJsonObject(), "id"), imageUrl("subscription", s(t.getAsJsonObject(), "id")), props("subscriptionTypeId", s(t.getAsJsonObject(), "id"))));
        return o;
    }

    private static JsonObject imageRecord(String alias, String url, JsonObject props) {
        JsonObject o = node(null, alias, props);
        o.getAsJsonObject("data").addProperty("title", alias);
        o.getAsJsonObject("data").addProperty("imageUrl", url);
        return o;
    }

    private JsonObject home() {
        List<JsonObject> sections = new ArrayList<>();
        sections.add(header("home_account", "app.home.account", null, "structureref://userzone"));
        sections.add(header("home_search", "app.home.search", null, "structureref://search"));
        if (user != null && user.getAsJsonArray("wallet").size() > 0) {
            List<String> mine = new ArrayList<>();
            for (JsonElement w : user.getAsJsonArray("wallet")) mine.add(0, s(w.getAsJsonObject(), "articleId"));
            sections.add(header("home_your_music_header", "Your music", "Hello " + s(user, "name"), "structureref://mywallet"));
            sections.add(horizontal(list("home_your_music", entries(mine))));
        }
        for (JsonElement c : server.catalogue.getAsJsonArray("categories")) {
            JsonObject cat = c.getAsJsonObject();
            if (!cat.has("home") || !cat.get("home").getAsBoolean()) continue;
            sections.add(header("home_category_" + s(cat, "id") + "_header", s(cat, "title"), s(cat, "description"), "structureref://category?id=" + s(cat, "id")));
            sections.add(horizontal(list("home_category_" + s(cat, "id"), entries(ids(cat.getAsJsonArray("items"))))));
        }
        sections.add(header("home_genres_header", "Genres", null, null));
        sections.add(horizontal(list("RenderableRecyclerView", "home_genres", TILE_CELL, props(), "entries", genreEntries())));
        return page("home", "Music shop", node("RenderableNestedScrollView", "home_scroll", props(),
                node("RenderableLinearLayout", "home_sections", props("orientation", "vertical"), sections.toArray(new JsonObject[0]))));
    }

    /** A screen of several parts: they stack in one column that scrolls (the activity's content frame would lay them over each other). */
    private static JsonObject detail(String id, String title, JsonObject... children) {
        return page(id, title, node("RenderableNestedScrollView", id + "_scroll", props(),
                node("RenderableLinearLayout", id + "_parts", props("orientation", "vertical"), children)));
    }

    private static JsonObject horizontal(JsonObject list) {
        list.getAsJsonObject("data").getAsJsonObject("customProperties").addProperty("orientation", "horizontal");
        return list;
    }

    private JsonArray genreEntries() {
        JsonArray a = new JsonArray();
        for (JsonElement g : server.catalogue.getAsJsonArray("genres")) {
            String id = s(g.getAsJsonObject(), "id");
            a.add(err("id", id, "title", s(g.getAsJsonObject(), "name"), "contentType", "GENRE", "imageUrl", imageUrl("genre", id), "clickUrl", "structureref://genre?id=" + id));
        }
        return a;
    }

    private JsonObject collection(String kind) {
        JsonObject a = requireKind(q(r, "id"), kind);
        String fragment = q(r, "fragment");
        if (fragment != null) return collectionData(a, !fragment.equals("getAlbum"));
        JsonObject model = new JsonObject();
        model.add("data", entry(a));
        JsonObject head = node(kind.equals("album") ? "RenderableAlbumHeader" : "RenderableAudiobookHeader", kind + "_header",
                props("clickUrl", "structureref://artist", "imageWidth", "600", "imageHeight", "600", "thumbnailWidth", "160", "thumbnailHeight", "160"), model);
        String artistId = s(a, "artistId");
        List<String> more = idsOf(kind, x -> artistId.equals(s(x, "artistId")) && !s(x, "id").equals(s(a, "id")));
        JsonObject tracks = list("MusicRecyclerView", kind + "_entries", MUSIC_CELL, props(), "entries", entries(children(a).stream().map(c -> s(c, "id")).collect(Collectors.toList())));
        JsonObject recommendations = header(kind + "_recommendation", "You may also like", null, "structureref://recommendation?id=" + s(a, "id"));
        if (more.isEmpty()) return detail(kind, s(a, "title"), head, tracks, recommendations);
        return detail(kind, s(a, "title"), head, tracks, header(kind + "_more_header", "More from " + s(server.article(artistId), "name"), null, null),
                horizontal(list(kind + "_more", entries(more))), recommendations);
    }

    private JsonObject artist() {
        JsonObject a = requireKind(q(r, "id"), "artist"), model = new JsonObject();
        model.add("data", entry(a));
        JsonObject head = node("RenderableArtistHeader", "artist_header", props("imageWidth", "600", "imageHeight", "600"), model);
        List<String> albums = idsOf("album", x -> s(a, "id").equals(s(x, "artistId")));
        albums.addAll(idsOf("audiobook", x -> s(a, "id").equals(s(x, "artistId"))));
        List<String> tracks = idsOf("track", x -> s(a, "id").equals(s(x, "artistId")));
        return detail("artist", s(a, "name"), head, filterChips("artist_filter"),
                filterable("artist_content", "artist_filter", new String[][]{{"ALBUM", "Albums"}, {"FULL_TRACK_MUSIC", "Tracks"}}, entries(albums), entries(tracks)));
    }

    private static JsonObject filterChips(String filterId) {
        return node("RenderableCellFilterChips", filterId + "_chips", props("id", filterId));
    }

    /** A RenderableFilterableMusicRecyclerView: one section per filter, in the filters' order. */
    private JsonObject filterable(String id, String filterId, String[][] filters, JsonArray... sections) {
        JsonArray f = new JsonArray();
        for (String[] x : filters) f.add(err("id", x[0], "title", x[1]));
        // A page request of the list names its filter; it gets that section only, paged.
        String filter = q(r, "filter");
        int offset = filter == null ? 0 : param("offset", 0), limit = filter == null ? Integer.MAX_VALUE : param("limit", server.config.get("pageSize").getAsInt());
        List<JsonObject> children = new ArrayList<>();
        for (int i = 0; i < sections.length; i++) {
            if (filter != null && !filter.equals(filters[i][0])) continue;
            JsonObject data = new JsonObject(), child = new JsonObject();
            JsonArray slice = new JsonArray();
            for (int j = offset; j < Math.min(sections[i].size(), offset + (long) limit); j++) slice.add(sections[i].get(j));
            data.add("entries", slice);
            data.addProperty("x-result-count", offset + "-" + (filter == null ? sections[i].size() : limit) + "/" + sections[i].size());
            child.add("data", data);
            child.add("substructure", new JsonArray());
            children.add(child);
        }
        return node("RenderableFilterableMusicRecyclerView", id, props("filterChipsId", filterId, "filters", f.toString(), "cellType", MUSIC_CELL,
                "useDefaultImageSize", "false", "shouldRenderDefaultCellItemsIfEmptySubstructures", "true"), children.toArray(new JsonObject[0]));
    }

    private JsonObject track() {
        JsonObject a = requireKind(q(r, "id"), "track", "chapter"), model = new JsonObject();
        model.add("data", entry(a));
        JsonObject head = node("RenderableSongHeader", "track_header", props("albumClickUrl", "structureref://album",
                "artistClickUrl", "structureref://artist", "imageWidth", "600", "imageHeight", "600"), model);
        JsonObject album = server.article(s(a, "parentId"));
        // Like: the link sets the like (flag_like true) or, once liked, takes it back.
        boolean liked = user != null && user.has("flags") && user.getAsJsonObject("flags").has("like")
                && user.getAsJsonObject("flags").getAsJsonArray("like").contains(new JsonPrimitive(s(a, "id")));
        JsonObject like = header("track_like", liked ? "Liked" : "Like", null, "action://clickChangeLikeArticleFlag");
        JsonObject likeProps = like.getAsJsonObject("data").getAsJsonObject("customProperties");
        likeProps.addProperty("id", s(a, "id"));
        likeProps.addProperty("contentType", server.contentType(a));
        likeProps.addProperty("flag_like", String.valueOf(!liked));
        // Favourite: the grid cell's toggle; the cell reads the article as a catalogue item, by its articleId.
        JsonArray favouriteEntry = entries(List.of(s(a, "id")));
        favouriteEntry.get(0).getAsJsonObject().addProperty("articleId", s(a, "id"));
        JsonObject favourite = list("RenderableRecyclerView", "track_favourite", "renderable_cell_grid_video", props(), "entries", favouriteEntry);
        return detail("song", s(a, "title"), head, like, favourite, header("track_album_header", "From " + s(album, "title"), s(entry(album), "artistName"),
                s(entry(album), "clickUrl")), list("MusicRecyclerView", "track_album_entries", MUSIC_CELL, props(), "entries",
                entries(children(album).stream().map(c -> s(c, "id")).collect(Collectors.toList()))));
    }

    private JsonObject genre() {
        String id = q(r, "id");
        JsonObject g = null;
        for (JsonElement e : server.catalogue.getAsJsonArray("genres"))
            if (s(e.getAsJsonObject(), "id").equalsIgnoreCase(String.valueOf(id)) || s(e.getAsJsonObject(), "name").equalsIgnoreCase(String.valueOf(id))) g = e.getAsJsonObject();
        if (g == null) fail(404, "GENRE_NOT_FOUND");
        String name = s(g, "id");
        List<String> albums = idsOf("album", x -> name.equals(s(x, "genre")));
        List<String> tracks = idsOf("track", x -> name.equals(s(server.article(s(x, "parentId")), "genre")));
        List<String> artists = idsOf("artist", x -> x.getAsJsonArray("genres").contains(new JsonPrimitive(name)));
        return detail("genre", s(g, "name"), node("RenderableGenreHeader", "genre_header", props("imageWidth", "600", "imageHeight", "300")),
                header("genre_title", s(g, "name"), albums.size() + " albums", null), filterChips("genre_filter"),
                filterable("genre_content", "genre_filter", new String[][]{{"ALBUM", "Albums"}, {"FULL_TRACK_MUSIC", "Tracks"}, {"ARTIST", "Artists"}},
                        entries(albums), entries(tracks), entries(artists)));
    }

    private JsonObject category() {
        for (JsonElement c : server.catalogue.getAsJsonArray("categories")) {
            JsonObject cat = c.getAsJsonObject();
            if (s(cat, "id").equals(q(r, "id")))
                return detail("category", s(cat, "title"), header("category_header", s(cat, "title"), s(cat, "description"), null),
                        list("category_items", entries(ids(cat.getAsJsonArray("items")))));
        }
        fail(404, "CATEGORY_NOT_FOUND");
        return null;
    }

    private JsonObject recommendation() {
        JsonObject a = server.article(Optional.ofNullable(q(r, "articleId")).orElse(q(r, "id")));
        JsonObject collection = a.has("parentId") ? server.article(s(a, "parentId")) : a;
        String genre = s(collection, "genre");
        List<String> picks = idsOf("album", x -> Objects.equals(genre, s(x, "genre")) && !s(x, "id").equals(s(collection, "id")) && !owned.contains(s(x, "id")));
        return detail("recommendation", "You may also like", header("recommendation_header", "Fans also bought", s(a, "title"), null), list("recommendation_items", entries(picks)));
    }

    private List<String> hits(String query) {
        String term = String.valueOf(query).trim().toLowerCase();
        boolean all = term.isEmpty() || term.equals("*");
        List<String> out = new ArrayList<>();
        for (String kind : new String[]{"artist", "album", "audiobook", "track"})
            out.addAll(idsOf(kind, a -> all || matches(a, term)));
        return out;
    }

    private boolean matches(JsonObject a, String term) {
        JsonObject e = entry(a);
        for (String k : new String[]{"title", "artistName", "subTitle"}) if (String.valueOf(s(e, k)).toLowerCase().contains(term)) return true;
        return e.getAsJsonArray("genres").toString().toLowerCase().contains(term);
    }

    private JsonObject search() {
        List<String> found = hits(q(r, "q"));
        JsonObject results = list("RenderableRecyclerView", "search_hits", MUSIC_CELL, props(), "entries", entries(found));
        // The results by type follow the page of entries, also when there are none (the app reads them at substructure.0.substructure.1).
        List<JsonObject> sections = new ArrayList<>();
        for (String[] type : new String[][]{{"ARTIST", "Artists"}, {"ALBUM", "Albums"}, {"AUDIO_BOOK", "Audiobooks"}, {"FULL_TRACK_MUSIC", "Tracks"}}) {
            List<String> ofType = found.stream().filter(id -> server.contentType(server.article(id)).equals(type[0])).collect(Collectors.toList());
            if (ofType.isEmpty()) continue;
            JsonObject section = list("search_" + type[0].toLowerCase(), entries(ofType));
            section.getAsJsonObject("data").getAsJsonObject("customProperties").addProperty("title", type[1]);
            section.getAsJsonObject("data").addProperty("x-result-count", "0-" + ofType.size() + "/" + ofType.size());
            sections.add(section);
        }
        results.getAsJsonArray("substructure").add(node("RenderableLinearLayout", "search_sections", props("orientation", "vertical"), sections.toArray(new JsonObject[0])));
        JsonObject o = page("search", String.valueOf(q(r, "q")), results);
        o.getAsJsonObject("data").addProperty("x-result-count", "0-" + found.size() + "/" + found.size());
        return o;
    }

    private JsonObject sayt() {
        List<String> found = hits(q(r, "q"));
        JsonArray entries = new JsonArray();
        for (String id : found.subList(0, Math.min(found.size(), param("limit", 25)))) {
            JsonObject e = entry(server.article(id));
            entries.add(err("id", id, "title", s(e, "title"), "subTitle", String.valueOf(s(e, "subTitle")), "contentType", s(e, "contentType")));
        }
        JsonObject click = new JsonObject();
        for (String[] t : new String[][]{{"ARTIST", "artist"}, {"ALBUM", "album"}, {"AUDIO_BOOK", "audiobook"}, {"FULL_TRACK_MUSIC", "song"}})
            click.add(t[0], props("clickUrl", "structureref://" + t[1]));
        JsonObject results = node(null, "searchresults", props("clickConfiguration", click.toString()));
        results.getAsJsonObject("data").add("entries", entries);
        return page("sayt", "sayt", results);
    }

    private JsonObject userZone() {
        JsonArray links = new JsonArray();
        String[][] items = user == null
                ? new String[][]{{"Sign in", "action://login"}, {"Subscriptions", "structureref://subscriptions"}}
                : new String[][]{{"My music", "structureref://mywallet"}, {"Purchase history", "structureref://purchasehistory"},
                {"Subscriptions", "structureref://subscriptions"}, {"Sign out", "action://logout"}};
        for (int i = 0; i < items.length; i++) links.add(err("id", "link_" + i, "title", items[i][0], "clickUrl", items[i][1]));
        String title = user == null ? "Guest" : s(user, "name"), subtitle = user == null ? "Sign in to buy music"
                : s(user, "msisdn") + " - balance " + s(user, "balance") + " " + s(server.catalogue, "currency");
        JsonObject head = header("userzone_header", title, subtitle, null);
        head.getAsJsonObject("data").getAsJsonObject("customProperties").addProperty("trackingConfig", props("pageCategory", "User Zone", "pageTitle", "My account").toString());
        JsonObject languages = new JsonObject();
        languages.add("languages", JsonParser.parseString("[\"English\", \"Deutsch\"]"));
        languages.add("languageCodes", JsonParser.parseString("[\"en\", \"de\"]"));
        List<JsonObject> nodes = new ArrayList<>(List.of(head, list("RenderableRecyclerView", "userzone_links", PLAIN_CELL, props(), "entries", links),
                header("userzone_settings_header", "app.userzone.settings", null, null)));
        if (user != null) nodes.add(list("RenderableRecyclerView", "userzone_settings", "renderable_cell_checkbox", props(), "entries", settings()));
        nodes.add(node("RenderableCellLanguageDropdownList", "userzone_language", props("title", "app.userzone.language", "languagesData", languages.toString())));
        return page("userzone", "My account", nodes.toArray(new JsonObject[0]));
    }

    /**
     * The user's settings as check box cells: push notifications (user data), analytics and crash reports (opt-ins). The
     * opt-ins' store methods take the check box's state, which only the check box passes: their rows take no tap.
     */
    private static JsonArray settings() {
        JsonArray a = new JsonArray();
        a.add(err("id", "setting_push", "title", "app.userzone.pushNotifications", "toggleTitle", "app.userzone.on", "settingKey", "pushNotificationOption",
                "clickUrl", "action://toggleAppNotifications"));
        a.add(err("id", "setting_analytics", "title", "app.userzone.sendAnalytics", "settingKey", "sendAnalyticsReports",
                "clickUrl", "app://SettingsManager.storeSendAnalyticsKey", "packageName", "com.quaravex.nitro.managers", "itemClickable", "false"));
        a.add(err("id", "setting_crashes", "title", "app.userzone.sendCrashReports", "settingKey", "sendCrashReports",
                "clickUrl", "app://SettingsManager.storeSendCrashReportsKey", "packageName", "com.quaravex.nitro.managers", "itemClickable", "false"));
        return a;
    }

    /** The device limit popup's content: the user's registered devices and the button that removes them. */
    private JsonObject deviceLimit() {
        if (user == null) fail(403, "USER_TOKEN_REQUIRED");
        JsonObject remove = props("text", "Remove devices", "onClickEvent", "action://disconnectAllDevice", "dismissPopupKey", "deviceLimitReachedPopup",
                "alertMessageDisconnectorButton", "Sign out on one of your other devices, then try again.");
        remove.add("devices", user.getAsJsonArray("devices").deepCopy());
        return page("devicelimit", "Too many devices", node("RenderableTextView", "devicelimit_text", props("text",
                "You use this account on " + user.getAsJsonArray("devices").size() + " devices, as many as your plan allows. Remove them to use it here.")),
                node("RenderableButton", "devicelimit_remove", remove));
    }

    private JsonObject wallet(String id) {
        if (user == null) fail(403, "USER_TOKEN_REQUIRED");
        JsonArray items = new JsonArray();
        List<JsonElement> wallet = new ArrayList<>(user.getAsJsonArray("wallet").asList());
        Collections.reverse(wallet);
        for (JsonElement w : wallet) items.add(walletItem(w.getAsJsonObject()));
        JsonObject l = list("RenderableRecyclerView", id + "_list", MUSIC_CELL, props("translationMap", "{}", "shouldConvertRawResponseOfPages", "true", "shouldRenderDefaultCellItemsIfEmptySubstructures", "true"), "wallet", items);
        return page(id, "My music", l);
    }

    private JsonObject purchaseHistory() {
        if (user == null) fail(403, "USER_TOKEN_REQUIRED");
        JsonArray items = new JsonArray();
        List<JsonElement> all = new ArrayList<>(user.getAsJsonArray("transactions").asList());
        Collections.reverse(all);
        for (JsonElement e : all) {
            // The app shows the type as the row's title, translating "app." keys from the texts this server serves.
            JsonObject t = e.getAsJsonObject(), o = err("id", s(t, "id"), "transactionType", "app.transactionType." + s(t, "transactionType"), "transactionDate", s(t, "transactionDate"),
                    "subtitle", s(t, "title"), "articleId", s(t, "articleId"));
            JsonArray price = new JsonArray();
            price.add(server.money(s(t, "amount")));
            o.add("price", price);
            items.add(o);
        }
        return page("purchasehistory", "Purchase history",
                list("RenderableRecyclerView", "purchasehistory_list", "renderable_cell_purchase_item", props("translationMap", "{}", "shouldConvertRawResponseOfPages", "true", "shouldRenderDefaultCellItemsIfEmptySubstructures", "true"), "transactions", items));
    }
}
