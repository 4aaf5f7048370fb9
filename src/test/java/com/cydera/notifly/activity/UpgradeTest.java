/*
 * Robolectric tests that open the Upgrade and Donate screens, click their purchase buttons, and
 * read the log entries tagged GoogleEcommerce to learn which products were requested and in what
 * order. A fresh GoogleEcommerce then reports none of those products as purchased, and the upgrade
 * screen stays open. The log is emptied before each test, so requested() sees only that test's
 * clicks.
 */
package com.cydera.notifly.activity;

import android.app.Activity;

import com.cydera.notifly.R;
import com.cydera.notifly.ecommerce.GoogleEcommerce;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The purchase screens ask the billing stand-in for their products; it answers unpaid (onError),
 * so nothing becomes owned. The stand-in logs each request, which is what is read here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Before
    public void clearLog() {
        // Each test compares the whole requested list, so it must start from an empty log.
        ShadowLog.clear();
    }

    @Test
    public void upgradeButtonAsksForTheUpgradeAndStaysLocked() {
        Activity upgrade = Robolectric.buildActivity(Upgrade.class).setup().get();

        upgrade.findViewById(R.id.upgrade).performClick();

        assertEquals(Arrays.asList("product.upgrade"), requested());
        assertFalse(new GoogleEcommerce(upgrade, "").isPurchased("product.upgrade"));
        // An unpaid request leaves the upgrade screen on top rather than finishing it.
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void donateButtonsAskForTheirDonationsAndNoneIsOwned() {
        Activity donate = Robolectric.buildActivity(Donate.class).setup().get();

        donate.findViewById(R.id.coffee).performClick();
        donate.findViewById(R.id.drink).performClick();
        donate.findViewById(R.id.cigarettes).performClick();

        List<String> products = Arrays.asList("product.donate.coffee", "product.donate.drink", "product.donate.cigarettes");
        assertEquals(products, requested());
        for (String product : products)
            assertFalse(new GoogleEcommerce(donate, "").isPurchased(product));
    }

    /**
     * Takes the third space-separated word of each message that starts with "Purchase of ", in log
     * order: "Purchase of product.upgrade" splits into "Purchase", "of" and "product.upgrade", and
     * index 2 is the product.
     */
    private static List<String> requested() {
        List<String> products = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleEcommerce"))
            if (item.msg.startsWith("Purchase of "))
                products.add(item.msg.split(" ")[2]);
        return products;
    }
}
