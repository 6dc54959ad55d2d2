/*
 * Groups a thumbnail image view and a title text view as two fields.
 */
package com.oblalia.HubbleSpace;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    ImageView thumbnail;
    TextView title;
}
