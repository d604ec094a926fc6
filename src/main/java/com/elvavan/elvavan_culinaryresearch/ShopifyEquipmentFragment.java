package com.elvavan.elvavan_culinaryresearch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.elvavan.elvavan_culinaryresearch.dummy.ShopifyCourseContent;
import com.elvavan.elvavan_culinaryresearch.shopify.ShopifyListViewAdapter;
import com.elvavan.elvavan_culinaryresearch.shopify.application.HelperShopifyBuy;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's products, page after page until an empty one. A tap opens
 * ShopifySingleEquipmentFragment with the product id.
 */
public class ShopifyEquipmentFragment extends Fragment implements AdapterView.OnItemClickListener {

    private List<ShopifyCourseContent> sProducts;
    private ShopifyListViewAdapter sAdapter;
    private LinearLayout containerList;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cView = inflater.inflate(R.layout.fragment_lwcourses, container, false);
        containerList = (LinearLayout) cView.findViewById(R.id.containerList);
        containerList.setVisibility(View.GONE);
        progressBar = (ProgressBar) cView.findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        sProducts = new ArrayList<>();
        sAdapter = new ShopifyListViewAdapter(getActivity(), R.layout.shopify_list_single_equipment, sProducts);
        ListView sListView = (ListView) cView.findViewById(android.R.id.list);
        sListView.setAdapter(sAdapter);
        sListView.setDivider(null);
        sListView.setOnItemClickListener(this);

        HelperShopifyBuy._initBuyClient();
        getProducts(1);
        return cView;
    }

    private void getProducts(final int page) {
        HelperShopifyBuy._buyClient.getProducts(page, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> products) {
                for (Product product : products) {
                    // "nessuna" marks a product without image, as the adapter expects.
                    String imgUrl = product.getImages().size() > 0 ? product.getImages().get(0).getSrc() : "nessuna";
                    sProducts.add(new ShopifyCourseContent(product.getTitle(), imgUrl, "" + product.getId()));
                }
                sAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.INVISIBLE);
                containerList.setVisibility(View.VISIBLE);
                if (products.size() > 0) {
                    getProducts(page + 1);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                MainActivity._main.open(new NoInternetFragment(), true);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("id", sProducts.get(position).getId());
        Fragment fragment = new ShopifySingleEquipmentFragment();
        fragment.setArguments(bundle);
        MainActivity._main.open(fragment, true);
    }
}
