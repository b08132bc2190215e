/*
 * Turns a JSON attachment list into entity objects and builds clickable views for them.
 * getAttachmentsFromString parses an array of objects with "entitycode" and "entityid" and
 * resolves each one through the entity content. getAttachmentLink builds an underlined text view
 * for a route entity. Clicking that view calls showAttachmentLinkClickedDialog, which shows the
 * entity's list item in a one-row choice dialog and launches the entity's activity when the row is
 * chosen.
 */
package com.weltenex.content.social;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.modules.route.RouteContent;
import com.weltenex.ui.MFTextView;
import com.weltenex.ui.dialogs.MFDialog;

import java.util.LinkedList;
import java.util.List;

public class AttachmentsContent {
    /**
     * Returns an empty array for null or empty input and for text that fails to parse as JSON.
     * Array elements that are not objects are skipped, as is any object whose read or lookup
     * throws, such as one without "entityid". For example, [{"entitycode":3,"entityid":12}, 5]
     * yields one lookup, for code 3 and id 12. Whatever getEntityFromId returns is added as is.
     */
    public static EntityContent.Entity[] getAttachmentsFromString(WelteNexApplication app, String attachmentString) {
        if (!TextUtils.isEmpty(attachmentString)) {
            JsonArray array;
            try {
                final JsonElement elm = new JsonParser().parse(attachmentString);
                array = elm.getAsJsonArray();
            }
            catch (JsonSyntaxException e) {
                return new EntityContent.Entity[0];
            }
            final List<EntityContent.Entity> attachments = new LinkedList<>();
            for (JsonElement element : array) {
                if (element.isJsonObject()) {
                    final JsonObject obj = element.getAsJsonObject();
                    try {
                        final int subEntityCodeId = obj.get("entitycode").getAsInt();
                        final long subEntityId = obj.get("entityid").getAsLong();

                        final EntityContent.Entity subEntity = app.content.entities.getEntityFromId(subEntityCodeId, subEntityId);
                        attachments.add(subEntity);
                    }
                    catch (Exception e) {
                    }
                }
            }
            return attachments.toArray(new EntityContent.Entity[attachments.size()]);
        }
        return new EntityContent.Entity[0];
    }

    /**
     * Only a RouteContent.Route produces a link; any other entity type returns null, so callers
     * must handle a null view. includeEntityName selects the format string that inserts the route
     * title. The view is inflated with parentForLayoutParams for its layout parameters only and is
     * not attached to it.
     */
    public static View getAttachmentLink(Context context, final WelteNexApplication app, LayoutInflater inflater, final EntityContent.Entity entity, boolean includeEntityName, ViewGroup parentForLayoutParams) {
        String linkText = null;
        if (entity instanceof RouteContent.Route) {
            final RouteContent.Route r = (RouteContent.Route)entity;
            if (includeEntityName) {
                linkText = context.getString(R.string.attachment_route_link_format, r.title);
            }
            else {
                linkText = context.getString(R.string.attachment_route_link);
            }
        }
        if (linkText == null) {
            return null;
        }

        MFTextView v = (MFTextView)inflater.inflate(R.layout.listitem_attachment_link, parentForLayoutParams, false);
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.setText(linkText);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentLinkClickedDialog(context, app, entity);
            }
        });
        return v;
    }

    /**
     * Builds the entity's list item view and, if one comes back, shows it as the only choice; when
     * the view is null nothing is shown.
     */
    public static void showAttachmentLinkClickedDialog(final Context context, final WelteNexApplication app, final EntityContent.Entity entity) {
        final View v = EntityContent.getEntityListItem(context, null, entity);
        if (v != null) {
            final OneViewAdapter adapter = new OneViewAdapter(v);
            MFDialog.showSingleChoiceAdapterDialog(context, R.string.attachment_popup_title, adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    entity.launchAssociatedActivity(context, app);
                }
            });
        }
    }

    /**
     * Adapter that always reports exactly one item and returns the same prebuilt view for every
     * position, ignoring convertView.
     */
    private static class OneViewAdapter extends BaseAdapter {
        private View mView;
        public OneViewAdapter(View o) { mView = o; }
        @Override
        public int getCount() { return 1; }
        @Override
        public Object getItem(int position) { return mView; }
        @Override
        public long getItemId(int position) { return 0; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }
    }
}
