/*
 * Checks the importer activity that Android opens for a file the user picks, by sending it
 * ACTION_VIEW with a content URI whose name and bytes this test serves. The name decides the
 * action. .jamalert, .json and .ziconfig tables of Z-Wave device profiles are merged into
 * zwavedefs/user_patches.json, or into another file chosen by a _TO_ part. .ota files are copied
 * to zwaveupgrades, and zodiaconfigzwave.zdat to the data folder. A _DELETE_ part deletes the file
 * instead. Each test judges the outcome by the toasts the import shows and the files it leaves.
 */
package com.zaltenor.jamalert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpsFileImportTest {

    // the file manager's provider: gives the display name of each content URI it hands out
    public static class FileProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the open helper share it. The
         * map's size also numbers each new URI.
         */
        static final Map<Uri, String> names = new HashMap<Uri, String>();
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns a single row with the display name. An unknown URI gives a null
         * name.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {names.get(uri)});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File data;
    private File defs;

    @Before
    public void folders() {
        // Registers the provider for the authority used in open's URIs, so the importer's name
        // query reaches it.
        Robolectric.setupContentProvider(FileProvider.class, "ops.files");
        // the core keeps these folders of its data folder
        data = new File(Environment.getExternalStorageDirectory(), "data/data/jamalert");
        // Created empty in each test; mergeCasesOfManufacturersAndDevices relies on that to delete
        // it.
        defs = new File(data, "zwavedefs");
        defs.mkdirs();
        new File(data, "zwaveupgrades").mkdirs();
    }

    // opens the file as Android does when the user picks it: ACTION_VIEW with its content URI
    private static List<String> open(String name, String content) {
        return open(name, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> open(String name, InputStream content) {
        // A URI numbered by the map's size is new for each call in a test, so every import gets
        // its own name and stream.
        Uri uri = Uri.parse("content://ops.files/" + FileProvider.names.size());
        FileProvider.names.put(uri, name);
        // The resolver hands this stream to whoever opens the URI, so a stream that fails can be
        // tested as well as plain text.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, content);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "*/*")
                .setClass(RuntimeEnvironment.getApplication(), OpenExtensionFile_jamalert_ota.class);
        // Shown toasts are cleared before the activity runs, so messages from an earlier import
        // cannot satisfy a later check.
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
        // setup runs the whole lifecycle, so the import has finished and shown its toasts by the
        // time this returns.
        Robolectric.buildActivity(OpenExtensionFile_jamalert_ota.class, intent).setup();
        return AppHarness.toasts();
    }

    private static String table(String manufacturers) {
        // Strings are pasted in without escaping, so callers pass plain ids and names only.
        return "{\"ManufacturerSpecificData\":{\"Manufacturer\":[" + manufacturers + "]}}";
    }

    private static String maker(String id, String name, String products) {
        // products may be one device object or an array of them; the importer takes both forms.
        return "{\"_id\":\"" + id + "\",\"_name\":\"" + name + "\",\"Product\":" + products + "}";
    }

    private static String device(String type, String id, String name) {
        return "{\"_type\":\"" + type + "\",\"_id\":\"" + id + "\",\"_name\":\"" + name + "\"}";
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void jamalertFileMergesDeviceProfilesAndReportsCounts() throws Exception {
        // The user file already holds Aeon 0086 with device type 0002, id 0064, named Old.
        Files.write(new File(defs, "user_patches.json").toPath(), table(maker("0086", "Aeon", "[" + device("0002", "0064", "Old") + "]")).getBytes());
        List<String> toasts = open("aeon.jamalert", table(
                maker("0086", "Aeon", "[" + device("0002", "0064", "Siren") + "," + device("0003", "0065", "Plug") + "]")
                + "," + maker("010F", "Fibaro", device("0800", "1001", "Motion"))));

        // Fibaro is a new maker (1). Plug is new under a known maker (1). Siren has Old's type and
        // id, so it is an update (1). No device came in unchanged (0).
        assertTrue(toasts.contains("File importation\nNew Manufacturers (with new devices inside)=1\nNew devices of known manufacters=1"
                + "\nEffective Devices Updates=1\nAlready Updated Devices (not modified)=0"));
        assertTrue(toasts.contains("File importation:\nData saving of file user_patches.json is done..."));
        JSONArray saved = new JSONObject(read(defs, "user_patches.json")).getJSONObject("ManufacturerSpecificData").getJSONArray("Manufacturer");
        // Siren replaced Old in place, Plug was appended after it, and Fibaro was added second
        // with its single Product object kept as an object.
        assertEquals("Siren", saved.getJSONObject(0).getJSONArray("Product").getJSONObject(0).getString("_name"));
        assertEquals("Plug", saved.getJSONObject(0).getJSONArray("Product").getJSONObject(1).getString("_name"));
        assertEquals("Motion", saved.getJSONObject(1).getJSONObject("Product").getString("_name"));
    }

    @Test
    public void mergeCasesOfManufacturersAndDevices() throws Exception {
        // no user file yet: the incoming table becomes it
        String first = table(maker("0086", "Aeon", device("0002", "0064", "Old")));
        // without its folder the user file is not written, and the user is told so
        assertTrue(defs.delete());
        assertTrue(open("first.json", first).contains("File importation:\nData saving of file user_patches.json is not done !"));
        defs.mkdirs();
        assertTrue(open("first.json", first).contains("File importation:\nNew user file of ZWAVE devices profiles has been loaded !"));
        // The first table is saved as it came, pretty-printed with an indent of 3.
        assertEquals(new JSONObject(first).toString(3), read(defs, "user_patches.json"));
        // the same device again changes nothing
        List<String> toasts = open("again.ziconfig", first);
        // The device matches what was just saved, so it counts only as already updated, and the
        // file is not rewritten.
        assertTrue(toasts.contains("File importation\nNew Manufacturers (with new devices inside)=0\nNew devices of known manufacters=0"
                + "\nEffective Devices Updates=0\nAlready Updated Devices (not modified)=1"));
        assertTrue(toasts.contains("File importation:\nNo data saving of file user_patches.json is needed."));
        // a device update alone is saved
        toasts = open("rename.jamalert", table(maker("86", "Aeon", device("2", "64", "Siren"))));
        assertTrue(toasts.contains("File importation:\nData saving of file user_patches.json is done..."));
        assertTrue(read(defs, "user_patches.json").contains("\"Siren\""));
        // TO_ names pick the target file, _DELETE_ deletes it
        open("patch_TO_EXTRA.json", first);
        assertTrue(new File(defs, "manufacturer_specific.extra.json").exists());
        // The body is empty because a delete reads none.
        assertTrue(open("x_TO_EXTRA_DELETE_.json", "").contains("Jamalert:manufacturer_specific.extra.json has been deleted !"));
        assertFalse(new File(defs, "manufacturer_specific.extra.json").exists());
        // a broken body is refused and the user file kept
        assertTrue(open("bad.jamalert", "{\"Manufacturer\":").contains("Error in .jamalert file !\nSorry, importation is canceled."));
        assertTrue(read(defs, "user_patches.json").contains("\"Siren\""));
    }

    @Test
    public void upgradesAndZwaveDataAreSavedOthersRejected() throws Exception {
        File upgrades = new File(data, "zwaveupgrades");
        assertTrue(open("fw_2.ota", "OTA").contains("saving  file fw_2.ota done"));
        assertEquals("OTA", read(upgrades, "fw_2.ota"));
        // a read error midway leaves no part of the file, and the user is told
        InputStream broken = new InputStream() {
            int n;
            @Override public int read() throws IOException {
                if (n++ < 3) return 'O';
                throw new IOException("card removed");
            }
        };
        assertTrue(open("fw_3.ota", broken).contains("saving  file fw_3.ota not done"));
        // No part of the three bytes read is left behind.
        assertFalse(new File(upgrades, "fw_3.ota").exists());
        assertTrue(open("zodiaconfigzwave.zdat", "cfg").contains("saving  file zodiaconfigzwave.zdat done"));
        assertEquals("cfg", read(data, "zodiaconfigzwave.zdat"));
        assertTrue(open("_DELETE_fw_2.ota", "").contains("Jamalert:fw_2.ota has been deleted !"));
        assertFalse(new File(upgrades, "fw_2.ota").exists());
        // The .zdat extension is taken for zodiaconfigzwave.zdat only; other names with it are
        // refused.
        assertTrue(open("other.zdat", "x").contains("Jamalert:other.zdat is not recognized and rejected !"));
        assertTrue(open("notes.txt", "x").contains("Jamalert:notes.txt is not recognized and rejected !"));
        // A name without a dot has no extension to choose by, which gives its own message.
        assertTrue(open("README", "x").contains("Jamalert:extension file cannot be retrieved !"));
    }

    @Test
    public void pathsOutsideTheirFolderAreNotWrittenNorDeleted() throws Exception {
        File outside = new File(data, "keep.ota");
        Files.write(outside.toPath(), "keep".getBytes());
        // ../evil.ota would land in the data folder, next to zwaveupgrades.
        assertTrue(open("../evil.ota", "x").contains("saving  file ../evil.ota not done"));
        assertFalse(new File(data, "evil.ota").exists());
        // A delete that would climb out of zwaveupgrades is refused, and the file there is kept.
        assertTrue(open("_DELETE_../keep.ota", "").contains("Jamalert:../keep.ota is not recognized and rejected !"));
        assertTrue(outside.exists());
    }
}
