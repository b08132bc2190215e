/*
 * Backs a list view with entities, copying any given collection into its own list and appending
 * more through addAll. Each entity's code selects its view type and its entityId serves as the
 * item id. Drawing is delegated to RouteAdapter's static helpers, which render only routes.
 */
package com.weltenex.content.entities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weltenex.modules.route.RouteContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityAdapter extends BaseAdapter {
	private List<EntityContent.Entity> mEntities = new ArrayList<EntityContent.Entity>();
	private Context mContext;
	
	/**
	 * A null collection leaves the list empty.
	 */
	public EntityAdapter(Context context, Collection<? extends EntityContent.Entity> entities) {
		mContext = context;
		
		if(entities != null) {
			mEntities.addAll(entities);
		}
	}

	public void addAll(EntityContent.Entity[] entities) {
		for(EntityContent.Entity e : entities) {
			mEntities.add(e);
		}
		// Tells the attached list to redraw with the appended items.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mEntities.size();
	}

	@Override
	public EntityContent.Entity getItem(int position) {
		return mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mEntities.get(position).entityId;
	}
	
	@Override
	public int getItemViewType(int position) {
	  // Entity codes start at 1, so subtracting 1 maps codes 1 to 7 onto view types 0 to 6, within
	  // the count returned by getViewTypeCount.
	  return mEntities.get(position).entityCode - 1;
	}
	
	@Override
	public int getViewTypeCount() {
	  return EntityContent._ENTITY_CODE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityContent.Entity entity = mEntities.get(position);
		if (entity instanceof RouteContent.Route) {
			convertView = RouteAdapter.getView(mContext, convertView, parent, (RouteContent.Route) entity);
		} else {
			convertView = null;
		}
		return convertView;
	}
}
