/*
 * Checks that each resource the application's Resources can find by name in package
 * tv.altetra.rinch carries the same int as the matching field of R. It walks R's public nested
 * classes except styleable and looks up each field name under the resource type named after its
 * class. Mismatches are kept as "type/name" strings.
 */
package tv.altetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.altetra.rinch.R;

/** Every resource written under src/main/res carries the number that R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void writtenResourcesHaveTheNumbersOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<String>();
        int found = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable fields hold attribute arrays and indexes rather than resource ids, so
            // there is nothing to look up for them.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                String name = field.getName();
                // getIdentifier returns 0 when no resource of that name and type exists in the
                // package.
                int written = res.getIdentifier(name, type.getSimpleName(), "tv.altetra.rinch");
                if (written == 0 && type.getSimpleName().equals("style")) {
                    // A style's name keeps its dots (LinkText.Bold); R.java writes them as '_'.
                    written = res.getIdentifier(name.replace('_', '.'), "style", "tv.altetra.rinch");
                }
                // Names that resolve to no resource are neither counted nor compared.
                if (written != 0) {
                    found++;
                    if (written != field.getInt(null)) {
                        wrong.add(type.getSimpleName() + "/" + name);
                    }
                }
            }
        }
        // Without this floor, a wrong package or type name would resolve nothing and the test
        // would pass having checked nothing; more than 700 means at least 701 matches.
        assertTrue(found > 700);
        // Comparing against an empty list makes a failure print every mismatched name.
        assertEquals(new ArrayList<String>(), wrong);
    }
}
