package andrey.martynov;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RTest {
    // The committed R.java is not final, so the code reads these ids at run time: each must name its own resource.
    @Test
    public void committedIdsAreTheRuntimeIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + " " + field.getName(),
                        res.getResourceTypeName(id) + " " + res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
