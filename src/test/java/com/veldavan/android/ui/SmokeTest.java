package com.veldavan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.veldavan.android.AppTestBase;
import com.veldavan.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {

    @Test
    public void loginThenMain() throws Exception {
        String email = newAccount("Ana");
        MujerAlertaLoginActivity login = Robolectric.buildActivity(MujerAlertaLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailTextView)).setText(email);
        ((EditText) login.findViewById(R.id.passTextView)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainTabHostActivity.class.getName(), next.getComponent().getClassName());
        MainTabHostActivity main = Robolectric.buildActivity(MainTabHostActivity.class, next).setup().get();
        settle();
        System.out.println("MAIN OK " + main.getSupportFragmentManager().getFragments().size());
    }
}
