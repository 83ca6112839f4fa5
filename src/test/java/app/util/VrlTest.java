/*
 * Tests Vrl, which turns chapter and verse ids, reference texts and int codes into references and
 * back, against a two-translation index loaded into TranslationManager. Each test starts from a
 * fresh temporary root holding ref.json and has KJV as the current translation. The tests cover
 * parsing, the equality of int codes and parcels, how verse ranges collapse and join, and the
 * static helpers for id paths.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import app.core.App;
import app.core.TranslationManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VrlTest {

    /**
     * Builds a translation record for the index with every version field set to 1 and minVrs 0.
     * Only the id differs between callers.
     */
    private static JSONObject entry(int id) throws Exception {
        return new JSONObject().put("zips", 1).put("jsonVrs", 1).put("htmlVrs", 1).put("minVrs", 0)
                .put("disclaimer", false).put("suffix", ".mp3").put("RTL", false).put("ntOnly", false)
                .put("id", id).put("menuVrs", 1).put("playlistVrs", 1);
    }

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("vrl").toFile();
        // The trailing separator matters if the app builds paths by appending a relative name to
        // rootDir.
        App.rootDir = root.getPath() + File.separator;
        Files.write(new File(root, "ref.json").toPath(), entry(105).toString().getBytes());
        // Codes sort to KJV = 0, REF = 1, WEB = 2; KJV is the current translation.
        TranslationManager.getInstance().load(new JSONObject().put("KJV", entry(1)).put("WEB", entry(2)));
        // Index 0 is KJV in the sorted order, so KJV is the current translation.
        App.trsIndex = 0;
    }

    @After
    public void tearDown() {
        // The singleton and the static trsIndex outlive a test, so both are reset before the next
        // one loads its own index.
        TranslationManager.reset();
        App.trsIndex = -1;
    }

    @Test
    public void parsesIdsAndAudioKeys() {
        Vrl range = new Vrl("B43C003V016-018");
        assertEquals(43, range.getBook());
        assertEquals(3, range.getChapter());
        assertEquals(16, range.getVerse());
        assertEquals(18, range.getEndVerse());
        // An unprefixed id carries no translation, which reads as -1.
        assertEquals(-1, range.getTrs());
        assertEquals("B43C003V016-018", range.toString());
        assertEquals("B43C003", range.getChapterId());

        Vrl book = new Vrl("B19");
        assertTrue(book.isBook());
        assertEquals("B19", book.getChapterId());

        Vrl other = new Vrl("WEB_B43C003");
        // WEB sorts to index 2, after REF from ref.json.
        assertEquals(2, other.getTrs());
        assertEquals("WEB_B43C003", other.toString());
        assertEquals("WEB_B43C003.mp3", other.getFileName());

        // The current translation's prefix is dropped, as playlists hold it unprefixed.
        Vrl current = new Vrl("KJV_B43C003");
        assertEquals(0, current.getTrs());
        assertEquals("B43C003", current.toString());
        assertEquals("KJV_B43C003", new Vrl("B43C003").getFilePath());
        // XYZ is not a code in the index, so the id is rejected as invalid rather than throwing.
        assertFalse(new Vrl("XYZ_B43C003").isValid());
    }

    @Test
    public void parsesReferenceTexts() {
        assertEquals("B44C002V016", new Vrl("ACT2:16").toString());
        // Index 2 puts the WEB prefix on the parsed text.
        Vrl r = new Vrl(2, "ROM2:12-17");
        assertEquals(2, r.getTrs());
        assertEquals("WEB_B45C002V012-017", r.toString());
        assertEquals("B46C001", new Vrl("1CO1").toString());
        assertEquals("B19", new Vrl("PSA").toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsFreeText() {
        // Only compact reference text parses; lowercase text with a space throws.
        new Vrl("john 3:16");
    }

    @Test
    public void intCodeRoundTrips() {
        Vrl v = new Vrl(2, "PSA119:176");
        assertEquals(v, new Vrl(v.hashCode()));
        Vrl local = new Vrl("B66C022V021");
        assertEquals(local, new Vrl(local.hashCode()));
        // The code holds the translation, so index 2 and index 1 of the same verse differ.
        assertNotEquals(v.hashCode(), new Vrl(1, "PSA119:176").hashCode());
        // A chapter's code is its SID, and book * 1000 is the whole book.
        Vrl chapter = new Vrl("B19C023");
        // The book and chapter give 19 * 1000 + 23 = 19023.
        assertEquals(19023, chapter.hashCode());
        assertEquals(chapter, new Vrl(chapter.getSid()));
        assertTrue(new Vrl(19 * 1000).isBook());
    }

    @Test
    public void parcelRoundTrips() {
        Vrl v = new Vrl(2, "JHN3:16-18");
        Parcel p = Parcel.obtain();
        v.writeToParcel(p, 0);
        // The read must start from the beginning, not where the write left off.
        p.setDataPosition(0);
        Vrl back = Vrl.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(v, back);
        assertEquals(18, back.getEndVerse());
    }

    @Test
    public void rangeRules() {
        // When the end verse equals the start verse, the range collapses to a single verse with
        // end 0.
        Vrl single = new Vrl("B43C003V016-016");
        assertFalse(single.isRange());
        assertEquals(0, single.getEndVerse());
        assertEquals(new Vrl("B43C003V016"), single);
        assertEquals(1, single.getVerseCount());
        // The count is inclusive, so verses 16 to 18 make 3.
        assertEquals(3, new Vrl("B43C003V016-018").getVerseCount());

        Vrl run = new Vrl("B43C003V016");
        Vrl next = new Vrl("B43C003V017");
        assertTrue(run.canJoin(next));
        run.join(next);
        assertEquals("B43C003V016-017", run.toString());
        // After 16-17, only verse 18 would join. Verse 19 leaves a gap, and the last check is in
        // another chapter.
        assertFalse(run.canJoin(new Vrl("B43C003V019")));
        assertFalse(run.canJoin(new Vrl("B43C004V018")));
    }

    @Test
    public void pathRules() {
        assertTrue(Vrl.isBookPath("WEB_B43"));
        assertFalse(Vrl.isBookPath("B43C003"));
        assertTrue(Vrl.isVerseSuffixed("B43C003V001"));
        assertEquals("B43", Vrl.basePath("WEB_B43C003V001"));
        assertEquals(3, Vrl.chapterOf("B43C003V001"));
        // An id with no chapter part gives 0.
        assertEquals(0, Vrl.chapterOf("B43"));
        assertFalse(Vrl.flagsOf("KJV_B43C003").contains("V"));
        assertFalse(Vrl.isVrl("NT"));
        assertEquals(43003, Vrl.toSid("B43C003"));
        // The path uses the current translation, KJV, and the chapter file; the verse does not
        // appear in it.
        assertEquals("KJV/json/B43/B43C003.json", new Vrl("B43C003V002").getJsonPath());
    }
}
