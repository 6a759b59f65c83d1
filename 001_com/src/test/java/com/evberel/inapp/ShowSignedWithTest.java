package com.evberel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;

import org.junit.Test;

public class ShowSignedWithTest {

	/** The "signed with" mark is shown unless the user has subscribed or still signs for free. */
	@Test
	public void signedWithMarkAndFreeWorkstepsLeftHint() {
		assertTrue(WorkstepCounter.showSignedWith(ShowSignedWithResult.Do));
		assertTrue(WorkstepCounter.showSignedWith(ShowSignedWithResult.DoBecauseNotSubscribed));
		assertFalse(WorkstepCounter.showSignedWith(ShowSignedWithResult.DontBecauseSubscribed));
		assertFalse(WorkstepCounter.showSignedWith(ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable));

		assertEquals(2, WorkstepCounter.showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult.added,
				ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable, 2));
		assertEquals(-1, WorkstepCounter.showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult.found,
				ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable, 2));
	}
}
