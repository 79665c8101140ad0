/*
 * Binds person rows: on top of the base row views it adds one position text line. preCalculateRow
 * renders the "position" key into a PersonRowInfo before binding. createViewHolder looks up the
 * row's subviews once, setupViews copies the precomputed text into them, and themeView styles the
 * position line with the "body" style from the row directives. createInfoObject supplies the
 * subclass info type that the base preCalculateRow fills before the position is added.
 */
package com.prirero.android.ui.inflaters;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.RenderValues;

public class PersonRowInflater extends BaseRowInflater<PersonRowInflater.PersonRowViewHolder, PersonRowInflater.PersonRowInfo> {

    /**
     * Render key whose result becomes the position text.
     */
    private static final String POSITION = "position";
    protected static final String TAG = PersonRowInflater.class.getSimpleName();

    public static class PersonRowViewHolder extends BaseRowViewHolder {
        public PersonRowViewHolder(View rowView) {
            super(rowView);
        }
        TextView position;
    }

    public static class PersonRowInfo extends BaseRowInfo {
        String position;
    }

    @Override
    public PersonRowViewHolder createViewHolder(View view) {
        PersonRowViewHolder viewHolderItem = new PersonRowViewHolder(view);

        viewHolderItem.itemView = view;

        // A layout without one of these ids leaves that field null, which is why setupViews and
        // themeView check each view before using it.
        viewHolderItem.titleView = (TextView) view.findViewById(R.id.title);
        viewHolderItem.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        viewHolderItem.imageView = (RoundedImageView) view.findViewById(R.id.image);
        viewHolderItem.badgeView = (TextView) view.findViewById(R.id.badge);
        viewHolderItem.position = (TextView) view.findViewById(R.id.position);

        return viewHolderItem;
    }

    @Override
    public void setupViews(PersonRowViewHolder viewHolder, PersonRowInfo data, RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);

        String position = data.position;

        // INVISIBLE rather than GONE keeps the position's space in the row, so rows with and
        // without a position keep the same layout; a recycled holder is shown again when its new
        // row has a position.
        if (viewHolder.position != null) {
            if (!Strings.isNullOrEmpty(position)) {
                viewHolder.position.setText(position);
                viewHolder.position.setVisibility(View.VISIBLE);
            }else{
                viewHolder.position.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void themeView(PersonRowViewHolder viewHolder, RenderValues rv) {
        super.themeView(viewHolder, rv);
        JsonNode rowDirectives = getRowDirectives();

        if(viewHolder.position != null) {
            // Only the position is styled here; the base call above handles the shared views.
            Themer.themeTextView("body", viewHolder.position, rowDirectives);
        }

    }

    @Override
    public PersonRowInfo preCalculateRow(RenderValues rv) {
        // The base call builds its object through createInfoObject, which is why it is typed as a
        // PersonRowInfo here.
        PersonRowInfo personRowItem = super.preCalculateRow(rv);
        personRowItem.position = renderString(rv, POSITION);

        return personRowItem;
    }

    @Override
    protected PersonRowInfo createInfoObject() {
        return new PersonRowInfo();
    }
}
