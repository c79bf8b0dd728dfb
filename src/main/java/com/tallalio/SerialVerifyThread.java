/*
 * Checks an email and serial against a license server off the UI thread. On success it stores the
 * serial as the purchase hash and closes the registration screen; otherwise it dismisses the
 * progress dialog and shows an error.
 */
package com.tallalio;

import android.util.Base64;

import java.net.URLEncoder;

final class SerialVerifyThread extends Thread
{

    final VerifyClickListener owner;
    private final String email;
    private final String serial;

    SerialVerifyThread(VerifyClickListener verifyclicklistener, String s, String s1)
    {
        super();
        owner = verifyclicklistener;
        email = s;
        serial = s1;
    }

    public final void run()
    {
        try
        {
            long l1;
            long l;
            l = System.currentTimeMillis();
            // r is the current time in milliseconds modulo 100, so 0 to 99, and the reply must
            // echo it; e.g. a time ending in 1234 gives r = 34.
            l1 = l % 100L;
            // The query text "r=..&e=..&s=.." is Base64-encoded, prefixed with "Q" and URL-encoded
            // again; the email inside it is URL-encoded first.
            String s = AppUtils.httpGet((new StringBuilder("http://license.example/android/plus.php?p=")).append(URLEncoder.encode((new StringBuilder("Q")).append(Base64.encodeToString((new StringBuilder("r=")).append(l1).append("&e=").append(URLEncoder.encode(email, "utf-8")).append("&s=").append(serial).toString().getBytes(), 0)).toString(), "utf-8")).toString());
            if (s.length() > 0)
            {
                // The reply's first character is skipped, and the rest is Base64-decoded and must
                // equal r as decimal text.
                byte abyte0[] = Base64.decode(s.substring(1), 0);
                if ((new String(abyte0)).equals(String.valueOf(l1)))
                {
                    AppUtils.setPurchaseHash(serial);
                    owner.activity.progressDialog.dismiss();
                    owner.activity.finish();
                    return;
                }
            }
        }
        catch (Exception exception)
        {
            exception.toString();
        }

        // Reached on an empty or mismatched reply and on any exception.
        owner.activity.progressDialog.dismiss();
        owner.activity.showMessage("Fail to verify your serial code. Please make sure there is no typo.");
    }
}
