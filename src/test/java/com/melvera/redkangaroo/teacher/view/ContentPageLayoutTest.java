/*
 * Inflates the edit_template_1 layout under Robolectric, loads a Courseware.Page into the
 * ContentPageLayout, types new content into its text field, and then checks both the mChanged flag
 * and the page that getPage builds back from the views.
 */
package com.melvera.redkangaroo.teacher.view;

import com.melvera.redkangaroo.teacher.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.Courseware;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentPageLayoutTest {
    @After
    public void tearDown() {
        // Called after each test, whether it passed or failed, to reset AppTestSupport before the
        // next test runs.
        AppTestSupport.reset();
    }


    @Test
    public void aPageShownForEditingIsReadBackWithItsEdits() {
        ContentPageLayout layout = (ContentPageLayout) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.edit_template_1, null);
        Courseware.Page page = new Courseware.Page();
        page.template = Courseware.Page.TEMPLATE_ITEM;
        page.order = 1;
        page.folder = "/sdcard/courseware1";
        page.title = "Frogs";
        page.content = "They croak.";
        page.images.add("http://images.example/frog.jpg");
        // The audio name is built from the page's uuid, and the audio_name check below expects
        // this exact string in the view.
        page.audio = page.uuid + ".mp3";

        layout.initPage(page);
        // Filling the views from the page must leave mChanged false; only the later setText on
        // page_content should set it.
        assertFalse(layout.mChanged);
        assertEquals(page.audio, ((TextView) layout.findViewById(R.id.audio_name)).getText().toString());
        ((EditText) layout.findViewById(R.id.page_content)).setText("  They croak at night. ");
        assertTrue(layout.mChanged);

        Courseware.Page read = layout.getPage();
        assertEquals(page.uuid, read.uuid);
        assertEquals(page.folder, read.folder);
        assertEquals("Frogs", read.title);
        // The content was typed as "  They croak at night. ", with spaces at both ends, and is
        // expected back trimmed.
        assertEquals("They croak at night.", read.content);
        assertEquals(Arrays.asList("http://images.example/frog.jpg"), read.images);
        assertEquals(page.audio, read.audio);
        assertEquals(1, read.template);
    }
}
