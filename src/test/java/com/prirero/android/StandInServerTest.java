/*
 * Runs FindNodeTask and an ActivateByCodeTask subclass against the server and waits for each on
 * the main thread through Outcome. Outcome keeps either the result or the BackEndException the
 * task reported, and turns any other failure into a test error. A lookup yields the NodeInfo that
 * activation then takes. The activation test goes through the terms, a wrong code and a single-use
 * code in that order.
 */
package com.prirero.android;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.ActivateByCodeTask;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.tasks.FindNodeTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's directory-service and node client (FindNodeTask, ActivateByCodeTask over PrireRoDS and
 * PrireRoNode) against the stand-in server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void shortcodeLookupFindsTheNodeAndRefusesAnUnknownCode() throws Exception {
        NodeInfo node = findNode(StandIn.SAMPLE_CODE);
        assertEquals("demo2026", node.getEventId());
        // The node URL must use StandInServer.HOST and the port this rule's server is on, so the
        // lookup answer points back at the same server.
        assertEquals("http://" + StandInServer.HOST + ":" + mStandIn.server().getPort(), node.getNodeUrl());
        assertEquals(StandIn.SAMPLE_CODE, node.getActivationCode());

        BackEndTask.BackEndException refused = lookUp("XYZ0001").error;
        // An unknown code is refused at lookup with 1118; a bad code refused at activation gives
        // 1150 below under the same message key.
        assertEquals(1118, refused.getUiErrorCode());
        assertEquals("instantiation.invalid_activation_code", refused.getErrorMessageKey());
    }

    @Test
    public void activationAnswersTheRightCodeAndRefusesWrongOrUsedUpCodes() throws Exception {
        NodeInfo node = findNode(StandIn.SAMPLE_CODE);

        // The sample event has terms to agree to: the node answers them first.
        Activation blocked = new Activation();
        // Without agreed blockers the outcome still finishes, so await returns, but with no event;
        // the terms come through onBlockersReceived.
        assertNull(blocked.run(node).result);
        assertEquals("Terms of use", blocked.mBlockers.getBlockers().get(0).getTitle());

        // Agreeing on the NodeInfo lets the next activation through; a new Activation, with its
        // own Outcome, is built for each run.
        node.setBlockersAgreed(true);
        PrireRoEvent event = new Activation().run(node).result;
        assertEquals("demo2026", event.getEventId());
        assertEquals("p_demo", event.getPersonId());
        assertTrue(event.hasAuthKey());
        assertEquals(PrireRoApi.getEventLocalDatabaseName(event), event.getDeviceDatabase().getDatabaseName());

        // DEMWRONG passes the lookup, since findNode asserts no error, so the refusal below comes
        // from activation.
        NodeInfo wrong = findNode("DEMWRONG");
        wrong.setBlockersAgreed(true);
        BackEndTask.BackEndException refused = new Activation().run(wrong).error;
        assertEquals(1150, refused.getUiErrorCode());
        assertEquals("instantiation.invalid_activation_code", refused.getErrorMessageKey());

        // A code good for one activation is refused the second time.
        NodeInfo once = findNode("DEMONCE1");
        once.setBlockersAgreed(true);
        // The first activation of DEMONCE1 succeeds as p_guest; the same NodeInfo activated again
        // is refused with 1152.
        assertEquals("p_guest", new Activation().run(once).result.getPersonId());
        assertEquals(1152, new Activation().run(once).error.getUiErrorCode());
    }

    // ------------------------------------------------------------------------------------------

    /** What a task ended with: its result or the service error it was refused with. */
    static class Outcome<R> {
        R result;
        BackEndTask.BackEndException error;
        /**
         * Set only by finish; await polls it, so result and error are read only after it is true.
         */
        boolean mDone;

        /**
         * Called from the task callbacks. An ExecutionException is unwrapped to its cause, a
         * BackEndException is kept as error, and any other throwable fails the test at once. With
         * a value and a null throwable, error stays null.
         */
        void finish(R value, Throwable throwable) {
            result = value;
            if (throwable instanceof ExecutionException) {
                throwable = throwable.getCause();
            }
            if (throwable != null && !(throwable instanceof BackEndTask.BackEndException)) {
                throw new AssertionError("unexpected failure", throwable);
            }
            error = (BackEndTask.BackEndException) throwable;
            mDone = true;
        }

        /** Runs the loopers until the task has delivered its outcome on the main thread. */
        Outcome<R> await() {
            // Waits up to 30 seconds, running the loopers 100 ms at a time, then fails if finish
            // was never called.
            long end = System.currentTimeMillis() + 30000;
            while (!mDone && System.currentTimeMillis() < end) {
                AppDriver.runFor(100);
            }
            assertTrue("the task did not finish", mDone);
            return this;
        }
    }

    /** The activation the login screen runs, keeping the blockers it is handed. */
    static class Activation extends ActivateByCodeTask {
        final Outcome<PrireRoEvent> mOutcome = new Outcome<>();
        BlockersInfo mBlockers;

        /**
         * Starts the task and holds the test until onSuccess or onError has finished the outcome;
         * onBlockersReceived alone never finishes it.
         */
        Outcome<PrireRoEvent> run(NodeInfo node) {
            execute(node);
            return mOutcome.await();
        }

        @Override
        protected void onBlockersReceived(BlockersInfo blockersInfo) {
            mBlockers = blockersInfo;
        }

        @Override
        protected void onSuccess(PrireRoEvent event) {
            mOutcome.finish(event, null);
        }

        @Override
        protected void onError(Throwable throwable) {
            mOutcome.finish(null, throwable);
        }
    }

    /**
     * Runs a FindNodeTask for code and returns its finished outcome, holding either the NodeInfo
     * or the refusal.
     */
    private static Outcome<NodeInfo> lookUp(String code) {
        final Outcome<NodeInfo> outcome = new Outcome<>();
        new FindNodeTask() {
            @Override
            protected void onSuccess(NodeInfo nodeInfo) {
                outcome.finish(nodeInfo, null);
            }

            @Override
            protected void onError(Throwable throwable) {
                outcome.finish(null, throwable);
            }
        }.execute(code);
        return outcome.await();
    }

    /**
     * Like lookUp, but fails the test, naming the code and the error, when the lookup was refused.
     */
    private static NodeInfo findNode(String code) {
        Outcome<NodeInfo> outcome = lookUp(code);
        assertNull("lookup of " + code + " failed: " + outcome.error, outcome.error);
        return outcome.result;
    }
}
