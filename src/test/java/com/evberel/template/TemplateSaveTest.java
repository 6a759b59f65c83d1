/*
 * Saves a Template and checks that its serialization file does not hold the name as plain bytes.
 * It then reads the file with EncryptedSerialization, once under the template's id and once under
 * another key.
 */
package com.evberel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evberel.crypto.EncryptedSerialization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateSaveTest {

	/** A saved template is stored encrypted and reads back only with its own id as the key. */
	@Test
	public void savedTemplateReadsBackWithItsIdOnly() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Template template = new Template();
		template.setName("Vehicle handover");
		template.setOriginalWorkstepId("ws-9");
		// saveToFile is expected to write into getTemplateDirectory under
		// TEMPLATE_SERIALIZATION_FILENAME, which is the path read back below.
		template.saveToFile(context);
		File file = new File(template.getTemplateDirectory(context), Template.TEMPLATE_SERIALIZATION_FILENAME);
		// ISO_8859_1 maps every byte to exactly one char, so any byte sequence can be searched for
		// the name.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("Vehicle handover"));

		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		Template read = (Template) EncryptedSerialization.readObject(in, template.getId());
		in.close();
		assertEquals("Vehicle handover", read.getName());
		assertEquals("ws-9", read.getOriginalWorkstepId());

		in = new ObjectInputStream(new FileInputStream(file));
		try {
			// A wrong key must make readObject throw IOException; reaching fail means it did not,
			// and finally closes the stream either way.
			EncryptedSerialization.readObject(in, "template_other");
			fail("read with another key");
		} catch (IOException expected) {
		} finally {
			in.close();
		}
	}
}
