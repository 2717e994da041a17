/*
 * Pages through a list of ActivityItem images, one inflated pager_item per page. instantiateItem
 * adds the page to the container and returns that same view as the page key, which
 * isViewFromObject compares by identity, and destroyItem removes it again.
 */
package app.trips.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.R;
import com.bumptech.glide.Glide;
import app.model.ActivityItem;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    List images;

    LayoutInflater inflater;
    /**
     * These hold only the most recently created page's views, since every instantiateItem call
     * overwrites them.
     */
    ImageView imageView;
    TextView countView;

    public ImagePagerAdapter(Context context, List images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.pager_item, container, false);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        final ActivityItem item = (ActivityItem) images.get(position);

        countView = (TextView) itemView.findViewById(R.id.count);
        // Positions are zero-based, so the first of five pages reads " < 1 / 5 >   Images ".
        countView.setText(" < " + (position + 1) + " / " + images.size() + " >   Images ");

        //set image
        if (context != null && !((Activity) context).isFinishing()) {
            Glide.with(context).load(item.details).into(imageView);
        }
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of pager_item to be a RelativeLayout.
        container.removeView((RelativeLayout) object);

    }
}
