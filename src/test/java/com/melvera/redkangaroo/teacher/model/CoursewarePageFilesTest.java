/*
 * Checks that saving a page read back from a courseware definition removes that page's media files
 * from the courseware folder, while another file there survives. The page's audio and video start
 * as outside paths. toJson gives the definition, and empty files named after the page uuid stand
 * in for the copies. fromDefinition rebuilds the page against the folder, and saving it is
 * expected to delete those copies, which the test polls for.
 */
package com.melvera.redkangaroo.teacher.model;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoursewarePageFilesTest {
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }


    @Test
    public void aDeletedPageTakesTheMediaItsCoursewareSavedForIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The default user id is committed before any storage directory is resolved.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_default_user_id", "7").commit();
        File folder = new File(JsonUtils.getStorageDir(context, 3), "courseware1");
        folder.mkdirs();
        Courseware courseware = new Courseware();
        Courseware.Page page = new Courseware.Page();
        page.template = Courseware.Page.TEMPLATE_ITEM;
        page.title = "Frogs";
        // The sources are outside paths; the assert below expects the definition to refer to the
        // copy by its bare name instead.
        page.audio = "/sdcard/recordings/croak.mp3";
        page.video = "/sdcard/movies/pond.mp4";
        courseware.pages.add(page);
        String definition = courseware.toJson(context);
        // the save task copies each medium into the folder under the name the definition gives it
        File audio = new File(folder, page.uuid + ".mp3");
        File video = new File(folder, page.uuid + ".mp4");
        File other = new File(folder, "other.mp3");
        for (File file : new File[] { audio, video, other }) {
            new FileOutputStream(file).close();
        }

        // The definition is parsed against the folder path, and saved.audio is expected to be the
        // bare name uuid.mp3, not the original path.
        Courseware.Page saved = Courseware.fromDefinition(folder.getPath(), definition).pages.get(0);
        assertEquals(audio.getName(), saved.audio);
        // The deletion may finish after save returns, which is why the files are polled below.
        saved.save(context);

        // This polls up to 100 times at 20 ms, about two seconds, and stops early once both files
        // are gone.
        for (int i = 0; i < 100 && (audio.exists() || video.exists()); i++) {
            Thread.sleep(20);
        }
        assertFalse(audio.exists());
        assertFalse(video.exists());
        // other.mp3 shares an extension but not the page uuid, so it must be left in place.
        assertTrue(other.exists());
    }
}
