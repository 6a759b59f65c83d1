/*
 * Writes a small WorkstepConfiguration file, runs XmlHandling.patchTemplateXml on it into a second
 * file, and reads the result back with LoadXmlConfigFromFile to check both patched elements.
 */
package com.evberel.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlHandlingTest {

    /**
     * A template is copied through the pen library jar's Files (LibraryLoader.copyFiles) and
     * patched with the new label and time to live.
     */
    @Test
    public void patchTemplateXmlCopiesTheTemplateAndPatchesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File template = new File(context.getFilesDir(), "template.xml");
        Files.write(template.toPath(), ("<WorkstepConfiguration><WorkstepLabel>old</WorkstepLabel>"
                + "<WorkstepTimeToLiveInMinutes>10</WorkstepTimeToLiveInMinutes></WorkstepConfiguration>").getBytes(StandardCharsets.UTF_8));
        File target = new File(context.getCacheDir(), "workstep.xml");

        // An empty Bundle and the test's own class loader are passed in; the label Check-in and a
        // time to live of 30 replace old and 10 from the template.
        XmlHandling.patchTemplateXml(context, new Bundle(), getClass().getClassLoader(), template, target, "Check-in", 30);

        org.jdom2.Element patched = XmlHandling.LoadXmlConfigFromFile(new FileInputStream(target));
        assertEquals("Check-in", patched.getChildText("WorkstepLabel"));
        // The number comes back as element text, so 30 is compared as the string "30".
        assertEquals("30", patched.getChildText("WorkstepTimeToLiveInMinutes"));
    }
}
