package com.evberel.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evberel.signature_sdk.R;
import com.evberel.ui.EnrollActivity;

import java.util.ArrayList;

/**
 * Shows signature bitmaps followed by placeholder slots. The last remainingPlaceholders entries
 * are the placeholders, and addSignature fills them from the front.
 */
public class SignatureImageAdapter extends BaseAdapter {
	
	/** The context. */
	private Context context;

	/** The images. */
	private ArrayList<Bitmap> images;
	/**
	 * Number of trailing placeholder slots in images.
	 */
	private int remainingPlaceholders;


	
	/**
	 * Instantiates a new signature image adapter.
	 * 
	 * @param context
	 *            the context
	 * @param initDefaultView
	 *            whether the list is filled with placeholders
	 */
	public SignatureImageAdapter(Context context, boolean initDefaultView) {
		super();
		this.context = context;
		
		// With false, images stays null until initDefaultView, and getCount reports 0.
		if(initDefaultView == true)
		{
			initDefaultView();
		}
	}
	
	/**
	 * Instantiates a new signature image adapter.
	 * 
	 * @param context
	 *            The context
	 * @param thumbnails
	 *            The signature images, null entries count as placeholders
	 */
	public SignatureImageAdapter(Context context, ArrayList<Bitmap> thumbnails) {
		super();
		this.context = context;
		
		this.images = thumbnails;
		remainingPlaceholders = 0;
		// thumbnails must not be null. Null entries are counted as placeholders and must sit at
		// the end of the list, because addSignature fills from size minus this count.
		for(int i=0; i < images.size(); ++i)
		{
			if(images.get(i) == null)
				++remainingPlaceholders;
		}
	}
	
	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position) {
		// No range check.
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView entry;
		if (convertView == null) {
			entry = new ImageView(context);
			int height = (int)context.getResources().getDimension(R.dimen.enroll_grid_size_height);
			entry.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			entry.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			entry.setBackgroundResource(R.drawable.card_background_dark);
		} else {
			entry = (ImageView) convertView;
		}

		// A null entry shows an empty cell.
		entry.setImageBitmap(images.get(position));		
		return entry;
	}
	
	/**
	 * initialize the image list with placeholders for the number of required signs
	 */
	public void initDefaultView()
	{
		images = new ArrayList<Bitmap>();
		
		// A single decoded bitmap is shared by every placeholder slot.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_rect);
		for(int i=0; i < EnrollActivity.sNumberOfRequiredSigns; ++i)
			images.add(bitmap);
		
		remainingPlaceholders = EnrollActivity.sNumberOfRequiredSigns;
	}

	public int addSignature(Bitmap signature) {
		int index;
		
		if(remainingPlaceholders > 0)
		{
			// Example: 5 slots with 2 placeholders fills index 3, the first placeholder after the
			// real signatures.
			index = images.size()-remainingPlaceholders;
			// at least one place holder still available
			images.set(index, signature);
			remainingPlaceholders--;
		}
		else
		{
			// add signature at the end of list
			images.add(signature);
			// With no placeholders left the list grows by one.
			index = images.size()-1;
		}
		
		// inform list view to update
		notifyDataSetChanged();
		
		return index;
	}
	
	
	/**
	 * Computes the change from EnrollActivity.sNumberOfRequiredSigns, so it must run before that
	 * static is set to the new value.
	 */
	public void onPreferenceNumberOfRequiredSignsChanged(int newNumberOfRequiredSigns)
	{
		if(remainingPlaceholders == newNumberOfRequiredSigns && newNumberOfRequiredSigns == EnrollActivity.sNumberOfRequiredSigns)
		{
			// reset to the default view
			initDefaultView();
		}
		else
		{
			// Example: from 3 to 5 gives +2; from 5 to 3 gives -2.
			int numberOfAdditionalOrRemovedSigns = newNumberOfRequiredSigns - EnrollActivity.sNumberOfRequiredSigns;
			int currentRealSignatures = 0;
			
			// While placeholders remain, the real count is the old required count minus the
			// placeholders. Otherwise every entry is real.
			if(remainingPlaceholders > 0)
				currentRealSignatures = EnrollActivity.sNumberOfRequiredSigns - remainingPlaceholders;
			else if(images != null)
				currentRealSignatures = images.size();
			
			
			// more signatures
			if(currentRealSignatures < newNumberOfRequiredSigns)
			{
				// we need more space for more signatures
				if(numberOfAdditionalOrRemovedSigns > 0)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_rect);
					if(images == null)
						images = new ArrayList<Bitmap>();
					
					// fill up with place holders
					for(int i=images.size(); i < newNumberOfRequiredSigns; ++i)
					{
						images.add(bitmap);
						remainingPlaceholders++;
					}
					
					
				}
				else
				{
					// remove surplus placeholders
					for(int i=0; i > numberOfAdditionalOrRemovedSigns; --i)
					{
						images.remove(images.size()-1);
						remainingPlaceholders--;
					}
				}
			}
			// we have enough signatures, making additonal signatures obsolete
			else 
			{
				// remove all currently available place holders
				while(remainingPlaceholders > 0)
				{
					images.remove(images.size()-1);
					remainingPlaceholders--;
				}
			}
		}
		
		notifyDataSetChanged();
	}

	/**
	 * Returns the internal list by reference, placeholder bitmaps included.
	 */
	public ArrayList<Bitmap> getImages() {
		return images;
	}
}
