/*
 * Walks every nested class of R and checks, through Robolectric's resources, that each field's id
 * resolves to an entry of that type and name. The total is pinned at 28, so adding or removing a
 * resource means changing that number.
 */
package com.obdevan.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyIdOfTheGivenRResolvesToAResourceOfItsType() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int n = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // getInt only reads int fields; an int[] field, such as a styleable array, would
                // throw IllegalArgumentException.
                int id = f.getInt(null);
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id));
                n++;
            }
        }
        assertEquals(28, n);
    }
}
