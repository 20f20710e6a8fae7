/*
 * Checks that clicking FakeTabView's tabs selects one tab at a time and passes each tab's tag to
 * the listener.
 */
package mds.hod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FakeTabViewTest {

    @Test
    public void clickKeepsExactlyOneTabSelectedAndHandsBackItsToken() {
        FakeTabView tabs = new FakeTabView(RuntimeEnvironment.getApplication());
        final List<Object> tokens = new ArrayList<Object>();
        tabs.setTabClickedListener(new FakeTabView.TabClickedListener() {
            public void tabClicked(FakeTabView view, Object tag) {
                tokens.add(tag);
            }
        });
        // Plain objects are used as tags, so assertSame can check that the very same instances
        // come back, not merely equal ones.
        Object first = new Object();
        Object second = new Object();
        tabs.addTab("A", R.drawable.hometab, first);
        tabs.addTab("B", R.drawable.questtab, second);
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(1).performClick();
        // After both clicks only the last clicked tab stays selected, and the listener saw both
        // clicks in order.
        assertEquals(false, tabs.getChildAt(0).isSelected());
        assertEquals(true, tabs.getChildAt(1).isSelected());
        assertEquals(2, tokens.size());
        assertSame(first, tokens.get(0));
        assertSame(second, tokens.get(1));
    }
}
