/*
 * Shows a TweetNavFragment configured from the URI's query parameters. The parameters are parsed
 * into a map and converted into a NavDocument, which serves as the fragment's document and its
 * arguments.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.TweetNavFragment;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.Map;

class TweetFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment fr, Activity activity) {
        NavFragment<?> frg = new TweetNavFragment();
        Map<String, Object> params = getParameters();
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        NavDocument navDoc = mapper.convertValue(params, NavDocument.class);
        frg.setNavDoc(navDoc);
        frg.setArgumentsNavDoc(navDoc);
        // The fragment is added to nav_container and put on the back stack, so pressing Back
        // removes it and shows what was there before.
        fr.getFragmentManager().beginTransaction()
                .add(R.id.nav_container, frg, frg.getTag())
                .addToBackStack(frg.getTag())
                .commit();
    }
}
