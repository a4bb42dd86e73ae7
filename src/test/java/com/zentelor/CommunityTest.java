/*
 * Runs in-game tests of sharing and the Community screen against a local server that SharedServer
 * restarts for each test. Each test starts from skinsScreen(), which copies a community config
 * into the game folder, joins a world and presses K to open the Skins screen. Tests then click
 * widgets by label, read the painted texts and pixels, and check the server's rows directly. The
 * value passed to restart sets how soon issued tokens fall due for refresh, as the last test's
 * comment shows.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.zentelor.client.community.CommunityConfig;
import com.zentelor.client.community.CommunityFileHelper;
import com.zentelor.client.community.CommunityServices;
import com.zentelor.client.community.datasource.CommunitySkinDataSource;
import com.zentelor.client.community.service.CommunitySkinService;
import com.zentelor.client.community.service.CommunityUploadMetadata;
import com.zentelor.client.community.service.SupabaseAnonymousAuthService;
import com.zentelor.client.community.service.SupabaseCommunitySkinService;
import com.zentelor.client.community.service.ValidationError;
import com.zentelor.client.skin.SkinManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

import standin.SharedServer;
import standin.StandInServer;

/** Jobs 5 and 9: sharing and the Community screen, against the stand-in server. */
@ExtendWith(InGame.class)
class CommunityTest {
    /**
     * Colour expected at a tile's sample point for alex.png, also its only opaque colour in the
     * upload's primary_colors; BUILDER is the one expected for the looked-up player Builder.
     */
    private static final int ALEX = 0xFFB5651D;
    private static final int BUILDER = 0xFF8A5A2B;

    /** A client in a world whose community config points at the stand-in, on the Skins screen. */
    private static Minecraft skinsScreen() throws Exception {
        Minecraft client = Game.start();
        Files.createDirectories(Game.dir(client, "config"));
        // The config is in place before the world is joined and the Skins screen is opened.
        Files.copy(Path.of("stubs/zentelor-community.json"), Game.dir(client, "config/zentelor-community.json"));
        client.joinWorld("Player");
        client.runTick();
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        client.tickUntil(() -> client.gui.screen() != null, 5000);
        return client;
    }

    private static List<String> texts(Minecraft client) {
        return client.paint().texts();
    }

    /** Whether the screen shows the text, which may be wrapped over several lines. */
    private static boolean shows(Minecraft client, String text) {
        // Joining with spaces lets wrapped text match, e.g. "Click Delete again" and "to confirm
        // removal." on two lines still contain the whole sentence.
        return String.join(" ", texts(client)).contains(text);
    }

    private static void waitFor(Minecraft client, String text) {
        client.tickUntil(() -> shows(client, text), 10_000);
    }

    private static void openCommunity(Minecraft client) {
        Game.click(client, "Community Skins");
        // Waits at most 10 seconds for the loading text to go, whether the page loaded or failed.
        client.tickUntil(() -> !texts(client).contains("Loading community skins..."), 10_000);
    }

    private static void typeInSearchBox(Minecraft client, String text) {
        client.click(20, 50, 0);
        // 64 backspaces clear up to 64 characters left from an earlier search.
        for (int i = 0; i < 64; i++) {
            client.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
        }
        client.type(text);
    }

    /** Searches with Enter in the search box. */
    private static void search(Minecraft client, String text) {
        typeInSearchBox(client, text);
        client.pressKey(GLFW.GLFW_KEY_ENTER, 0);
    }

    /** Shares a skins-dir file through the mod's service, as the signed-in player. */
    private static void upload(CommunitySkinService service, Minecraft client, String file, String name,
                               String category) throws Exception {
        Path path = Game.dir(client, "skins/" + file);
        // Uploads straight through the service as the signed-in player, bypassing the Share
        // dialog, with no tags, description or colours.
        service.uploadSkin(path, new CommunityUploadMetadata(client.player.getGameProfile().id().toString(), "Player",
                "WIDE", CommunityFileHelper.sha256Hex(path), name, category, List.of(), null, List.of()));
    }

    /** How many community tile previews the texture manager still holds. */
    private static long tilePreviews(Minecraft client) throws Exception {
        // Reads the texture manager's private map by reflection and counts ids whose path starts
        // with community_tile_preview/.
        Field byId = TextureManager.class.getDeclaredField("byId");
        byId.setAccessible(true);
        Map<?, ?> textures = (Map<?, ?>) byId.get(client.getTextureManager());
        return textures.keySet().stream().filter(id -> ((Identifier) id).getPath().startsWith("community_tile_preview/")).count();
    }

    private static JsonObject row(StandInServer server, String name) {
        // Returns the first server row with exactly this name, or null once it has been deleted.
        return server.rows().stream().filter(r -> r.get("name").getAsString().equals(name)).findFirst().orElse(null);
    }

    @Test
    void sharedSkinIsListedWithItsCategoryTagsAndUploader() throws Exception {
        StandInServer server = SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        // The first tile, alex.png, is selected; the dialog starts with its name.
        Game.click(client, "Share");
        assertEquals("Share to Community", Game.title(client));
        // Clicking the button labelled Character moves it on, so the upload is filed as Fantasy,
        // as the listing later shows.
        Game.click(client, "Category: Character");
        client.click(427, 225, 0);
        // "red, dark  blue,,red" must become ["red","dark blue"]: parts trimmed, the inner double
        // space collapsed, the empty part dropped and the repeated "red" kept once.
        client.type("red, dark  blue,,red");
        Game.click(client, "Share");
        waitFor(client, "Shared to community.");

        JsonObject row = row(server, "alex");
        assertNotNull(row);
        assertEquals("[\"red\",\"dark blue\"]", row.get("tags").toString());
        // Only the RGB part of ALEX is kept, as "#B5651D".
        assertEquals("[\"#B5651D\"]", row.get("primary_colors").toString());
        assertEquals("SLIM", row.get("skin_model").getAsString());
        assertEquals(client.player.getGameProfile().id().toString(), row.get("minecraft_uuid").getAsString());
        assertEquals(CommunityFileHelper.sha256Hex(Game.dir(client, "skins/alex.png")), row.get("file_hash").getAsString());

        openCommunity(client);
        List<String> shown = texts(client);
        assertTrue(shown.containsAll(List.of("alex", "Category: Fantasy", "Uploaded by: Player", "↓ 0", "Page 1/1")), shown.toString());
        // The first tile's preview is sampled at (46, 136).
        assertEquals(ALEX, Game.pixel(client, 10 + 36, 90 + 16 + 30));
    }

    @Test
    void shareDialogNeedsANameAndAtMostFiveTags() throws Exception {
        SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        Game.click(client, "Share");
        // Four backspaces erase the prefilled name "alex", which leaves the name empty.
        for (int i = 0; i < 4; i++) {
            client.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
        }
        assertFalse(Game.widget(client, "Share").isActive());
        assertTrue(texts(client).contains("Name is required."));
        client.type("mine");
        client.click(427, 225, 0);
        client.type("a,b,c,d,e,f");
        assertFalse(Game.widget(client, "Share").isActive());
        assertTrue(texts(client).contains("Up to 5 tags only."));
        // Two backspaces remove ",f", leaving exactly five tags, so Share becomes active again.
        client.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
        client.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertTrue(Game.widget(client, "Share").isActive());
        Game.click(client, "Cancel");
        assertEquals("ZenteLor - Skins", Game.title(client));
        Game.click(client, "Share");
        client.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals("ZenteLor - Skins", Game.title(client), "Escape returns to the Skins screen too");
    }

    @Test
    void categorySortNameSearchAndPagingChangeWhatIsListed() throws Exception {
        StandInServer server = SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        CommunitySkinService service = CommunityServices.getSkinService();
        // 23 uploads in all: knight, racer and 21 fillers, so the screen needs two pages.
        upload(service, client, "steve.png", "knight", "Fantasy");
        upload(service, client, "alex.png", "racer", "Sci-Fi");
        for (int i = 0; i < 21; i++) {
            upload(service, client, "steve.png", "filler" + i, "Other");
        }
        service.incrementDownloadCount(row(server, "racer").get("id").getAsString());
        // With 23 rows and 21 per page, page 2 is expected to hold nothing.
        assertTrue(new CommunitySkinDataSource(service).loadPage(2, 21).getItems().isEmpty(), "no page past the last");

        openCommunity(client);
        assertTrue(texts(client).containsAll(List.of("Page 1/2", "filler20")), "newest first");
        Game.click(client, "Next");
        client.tickUntil(() -> texts(client).contains("racer"), 10_000);
        assertTrue(texts(client).contains("Page 2/2"));
        assertFalse(Game.widget(client, "Next").isActive());

        // Clicking the sort button labelled Newest switches to a download order, which brings
        // racer, the only downloaded skin, to page 1 with "↓ 1".
        Game.click(client, "Sort: Newest");
        client.tickUntil(() -> texts(client).contains("racer"), 10_000);
        assertTrue(texts(client).containsAll(List.of("Page 1/2", "↓ 1")), "most downloads first");

        // The first category after All has no uploads; the next click moves on to Fantasy, where
        // knight is listed.
        Game.click(client, "Category: All");
        waitFor(client, "No community skins found.");
        Game.click(client, "Category: Character");
        client.tickUntil(() -> texts(client).contains("knight"), 10_000);
        assertTrue(texts(client).containsAll(List.of("Category: Fantasy", "Page 1/1")));

        Game.click(client, "Category: Fantasy");
        Game.click(client, "Category: Sci-Fi");
        Game.click(client, "Category: Animal");
        Game.click(client, "Category: Armor");
        Game.click(client, "Category: Abstract");
        Game.click(client, "Category: Other");
        Game.click(client, "Category: Uncategorized");
        // The earlier clicks walk the button through the remaining labels; the search then lists
        // racer on a single page, matched case-insensitively.
        search(client, "RAC");
        client.tickUntil(() -> texts(client).contains("racer") && texts(client).contains("Page 1/1"), 10_000);
    }

    @Test
    void saveAndApplyCreditOneDownloadAndSaveNeverOverwrites() throws Exception {
        StandInServer server = SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        upload(CommunityServices.getSkinService(), client, "alex.png", "mine", "Other");
        openCommunity(client);
        // Two saves of the same skin must produce mine.png and then mine_2.png, since an existing
        // file is never overwritten.
        Game.click(client, "Save");
        Game.click(client, "Save");
        Game.click(client, "Apply");
        assertEquals(1, tilePreviews(client));
        Game.click(client, "Close");
        // Closing the screen must release the one tile preview texture it created.
        assertEquals(0, tilePreviews(client), "Close releases the tiles");
        assertTrue(Files.isRegularFile(Game.dir(client, "skins/mine.png")));
        assertTrue(Files.isRegularFile(Game.dir(client, "skins/mine_2.png")));
        assertEquals(SkinManager.getActiveSkinTexture(), client.player.getSkin().body().texturePath());
        assertNull(SkinManager.getActiveSkinPath());
        // Two saves and an apply must add exactly one download; the short sleep gives a late
        // second increment time to show up.
        client.tickUntil(() -> row(server, "mine").get("download_count").getAsInt() == 1, 10_000);
        Thread.sleep(300);
        assertEquals(1, row(server, "mine").get("download_count").getAsInt());
    }

    @Test
    void deleteRemovesOwnUploadsOnTheSecondClickOnly() throws Exception {
        StandInServer server = SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        // Another player, signed in on their own.
        CommunityConfig config = CommunityServices.getConfig();
        // A second service with its own anonymous sign-in acts as another user, so its upload
        // belongs to someone else.
        SupabaseCommunitySkinService other = new SupabaseCommunitySkinService(config, new SupabaseAnonymousAuthService(config));
        Path steve = Game.dir(client, "skins/steve.png");
        other.uploadSkin(steve, new CommunityUploadMetadata(UUID.randomUUID().toString(), "Other", "WIDE",
                CommunityFileHelper.sha256Hex(steve), "theirs", "Other", List.of(), null, List.of()));
        upload(CommunityServices.getSkinService(), client, "alex.png", "ours", "Other");

        openCommunity(client);
        assertTrue(texts(client).contains("ours"));
        Game.click(client, "Delete");
        assertTrue(shows(client, "Click Delete again to confirm removal."));
        // The first Delete only asks for confirmation; the row is still there until Confirm.
        assertNotNull(row(server, "ours"));
        Game.click(client, "Confirm");
        waitFor(client, "Skin removed from community.");
        assertNull(row(server, "ours"));

        client.tickUntil(() -> texts(client).contains("theirs"), 10_000);
        assertFalse(texts(client).contains("Delete"), "no Delete on another player's upload");
        String theirs = row(server, "theirs").get("id").getAsString();
        // Deleting another user's row returns no deleted rows, so deleteSkin throws
        // ValidationError and the row remains.
        assertThrows(ValidationError.class, () -> CommunityServices.getSkinService().deleteSkin(theirs, ""));
        assertNotNull(row(server, "theirs"));
    }

    @Test
    void playerNameAndUrlLookups() throws Exception {
        SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        upload(CommunityServices.getSkinService(), client, "alex.png", "builder_fan", "Other");
        openCommunity(client);
        // The player matching the search comes first (BUILDER), and the uploaded builder_fan
        // follows in the second tile, 80 pixels to the right.
        search(client, "Builder");
        // The looked-up player comes first.
        client.tickUntil(() -> Game.pixel(client, 10 + 36, 90 + 16 + 30) == BUILDER, 10_000);
        assertEquals(ALEX, Game.pixel(client, 10 + 80 + 36, 90 + 16 + 30));

        // The name-based UUID of "player:sprinter" without dashes, put into a session-server
        // texture URL for the lookup.
        String sprinter = UUID.nameUUIDFromBytes("player:sprinter".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        typeInSearchBox(client, "https://sessionserver.mojang.com/texture/" + sprinter);
        client.click(161, 51, 0);
        waitFor(client, "Source: Official (Mojang)");
        assertFalse(texts(client).contains("builder_fan"));
        assertEquals(0xFF2B8A5A, Game.pixel(client, 10 + 36, 90 + 16 + 30));
    }

    @Test
    void failuresEndInStatusText() throws Exception {
        SharedServer.restart(3600);
        Minecraft client = skinsScreen();
        // Plain text saved as a .png is uploaded, so listing fails while decoding its preview and
        // shows the decoder's message.
        Files.writeString(Game.dir(client, "skins/broken.png"), "not a png");
        upload(CommunityServices.getSkinService(), client, "broken.png", "broken", "Other");
        openCommunity(client);
        assertTrue(texts(client).contains("Community unavailable: Bad PNG Signature"), texts(client).toString());
        search(client, "NoSuchPlayer1");
        waitFor(client, "No skins found.");

        search(client, "https://api.mojang.com/users/profiles/minecraft/Builder");
        waitFor(client, "Lookup failed: Downloaded file is not a valid PNG.");

        // With the server stopped, reopening the screen must show a "Community unavailable:"
        // status; the finally block restarts the server for later tests.
        SharedServer.stop();
        try {
            Game.click(client, "Local");
            openCommunity(client);
            assertTrue(texts(client).stream().anyMatch(t -> t.startsWith("Community unavailable:")), texts(client).toString());
        } finally {
            SharedServer.restart(3600);
        }
    }

    @Test
    void expiredSessionIsRefreshedAsTheSameUser() throws Exception {
        // Tokens that are due for refresh as soon as they are issued.
        SharedServer.restart(60);
        Minecraft client = skinsScreen();
        upload(CommunityServices.getSkinService(), client, "alex.png", "ours", "Other");
        openCommunity(client);
        assertTrue(texts(client).contains("ours"));
        // Delete is offered only on the user's own uploads, so an active button shows the
        // refreshed session kept the same user id.
        assertTrue(Game.widget(client, "Delete").isActive(), "still the uploader after the refresh");
    }
}
