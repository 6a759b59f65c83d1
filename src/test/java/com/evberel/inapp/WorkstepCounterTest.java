/*
 * Exercises WorkstepCounter: filling the free allowance, persisting it through
 * saveWorkstepCounter2File and loadWorkstepCounterFromFile, and restarting the count once the
 * counter's lifetime has run out.
 */
package com.evberel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evberel.enums.WorkstepFreeCounterlistCheckResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkstepCounterTest {

    /**
     * An ISO 8601 duration of one month, passed as the lifetime to each counter along with a limit
     * of three.
     */
    private static final String ONE_MONTH = "P0Y1M0DT0H0M0S";

    /**
     * Three free worksteps are counted and kept in the counter file; the fourth is refused.
     */
    @Test
    public void freeWorkstepsRunOutAndStayCounted() {
        Context context = RuntimeEnvironment.getApplication();
        WorkstepCounter counter = WorkstepCounter.loadWorkstepCounterFromFile(3, ONE_MONTH);
        for (String workstep : new String[] { "ws1", "ws2", "ws3" }) {
            assertEquals(WorkstepFreeCounterlistCheckResult.added, counter.check4Workstep2BAdded2FreeCounterList(workstep, context));
        }
        WorkstepFreeCounterlistCheckResult fourth = counter.check4Workstep2BAdded2FreeCounterList("ws4", context);
        // With all three free slots taken, a new workstep id is refused, and
        // isFreeSigningAvailable turns that result into false.
        assertEquals(WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable, fourth);
        assertFalse(WorkstepCounter.isFreeSigningAvailable(fourth));

        WorkstepCounter reloaded = WorkstepCounter.loadWorkstepCounterFromFile(3, ONE_MONTH);
        assertEquals(0, reloaded.getFreeWorkstepsLeft());
        // A workstep that was already counted is reported as found rather than refused, even with
        // no free slots left.
        assertEquals(WorkstepFreeCounterlistCheckResult.found, reloaded.check4Workstep2BAdded2FreeCounterList("ws2", context));
    }

    /**
     * With a lifetime of one month the count starts anew on the first of the next month; a
     * counter older than that is dropped when loaded.
     */
    @Test
    public void counterStartsAnewAfterItsLifetime() {
        Context context = RuntimeEnvironment.getApplication();
        WorkstepCounter counter = new WorkstepCounter(3, ONE_MONTH);
        counter.setSignedWorksteps(new ArrayList<String>(Arrays.asList("ws1", "ws2", "ws3")));
        assertTrue(WorkstepCounter.saveWorkstepCounter2File(counter, context));

        // The deprecated Date constructor counts years from 1900 and months from zero. The
        // expected date is therefore midnight on the first day of the month after the creation
        // date, with the creation time of day dropped.
        counter.setCreationDate(new Date(120, 0, 15, 10, 30, 0).getTime());
        assertEquals(new Date(120, 1, 1, 0, 0, 0), counter.getNextNewCounterDate());
        assertTrue(WorkstepCounter.saveWorkstepCounter2File(counter, context));

        assertEquals(3, WorkstepCounter.loadWorkstepCounterFromFile(3, ONE_MONTH).getFreeWorkstepsLeft());
    }
}
