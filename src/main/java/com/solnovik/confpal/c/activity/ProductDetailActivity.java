/*
 * Shows one product's photo, name, HTML description and a list of attached materials. onCreate
 * reads the Product from the intent, puts its name in the title, builds the view and logs a view
 * action; with no product only the generic title is set. Each attachment row, when tapped, wraps
 * the attachment in a Presentation and passes it to loadingPdfAndShow behind a loading dialog, or
 * shows a toast if the attachment has no list id.
 */
package com.solnovik.confpal.c.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solnovik.confpal.c.Configuration;
import com.solnovik.confpal.c.Constants;
import com.solnovik.confpal.c.DataLoader;
import com.solnovik.confpal.c.R;
import com.solnovik.confpal.c.model.Attachment;
import com.solnovik.confpal.c.model.Presentation;
import com.solnovik.confpal.c.model.Product;
import com.solnovik.confpal.c.util.CustomNetworkImageView;
import com.solnovik.confpal.c.util.I18nUtil;
import com.solnovik.confpal.c.util.StringUtil;

import java.util.List;

public class ProductDetailActivity extends BaseActivity {
    public static final String LOG_PREFIX_CONFPAL = "ProductDetailActivity";

    private Product product = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initialize(savedInstanceState, R.layout.product_detail, -1);

        // The generic title set just below is replaced by the product name only when a product was
        // passed.
        product = (Product) thisIntent.getSerializableExtra("com.solnovik.confpal.c.activity.product");
        titleView.setText(I18nUtil.getStr(this, R.string.txt_Product));

        if (product != null) {
            titleView.setText(product.getName());
            generateView();
            Configuration.logAction("product view", "" + product.getId(), product.getName(), getDeviceInfo());
        }
    }

    @SuppressWarnings("deprecation")
    private void generateView() {
        if (product != null) {
            final CustomNetworkImageView ivPhoto = (CustomNetworkImageView) findViewById(R.id.productDetailIV);
            // The image URL combines the conference id with the UTF-8 encoded photo name and is
            // requested at 300 by 300; a null response or any error hides the image view so no
            // empty frame remains.
            DataLoader.sGetNetworkImage(Constants.URL_PREFIX_FILE_IMAGES + conference.getId() + "&name="
                    + StringUtil.encodeUTF8ForPath(product.getPhoto()), ivPhoto, 0, ImageView.ScaleType.FIT_CENTER,
                    product.getPhoto(), 300, 300, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response == null) {
                                ivPhoto.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ivPhoto.setVisibility(View.GONE);
                        }
                    });

            ((TextView) findViewById(R.id.productDetailNameTV)).setText(StringUtil.myTrim(product.getName()));
            WebView wvDesc = (WebView) findViewById(R.id.productDetailDescWV);
            loadWebViewContent(wvDesc, product.getDescription());

            // Attachments are looked up by the product's attachment list id; the header and rows
            // are added only when at least one exists.
            List<Attachment> attachments = Configuration.loadAttachmentsForProduct(product.getAttachmentlistId());
            if (attachments.size() > 0) {
                TableLayout tl;
                {
                    TableRow tr = null;
                    View view = null;
                    tl = (TableLayout) findViewById(R.id.productDetailTL);

                    // resources
                    tr = new TableRow(this);
                    TextView tv = new TextView(this);
                    TableRow.LayoutParams trLP = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 1f);
                    trLP.setMargins(0, 0, 0, 0);
                    tv.setLayoutParams(trLP);
                    tv.setPadding(0, 10, 0, 10);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(I18nUtil.getStr(this, R.string.txt_ProductMaterials));
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(15);

                    // The header row uses the same dark gray background as the group headers in
                    // the presentation list.
                    tv.setBackgroundColor(getResources().getColor(R.color.tsdarkgray));

                    tr.addView(tv);
                    tl.addView(tr);

                    for (int i = 0; i < attachments.size(); i++) {
                        final Attachment slide = attachments.get(i);
                        tr = new TableRow(this);

                        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        // The inflated row is added straight to the table, followed by an empty
                        // TableRow for each attachment.
                        view = layoutInflater.inflate(R.layout.product_detail_slide_line, null);
                        TextView slideDescTV = (TextView) view.findViewById(R.id.productDetailSlideContentTV);
                        slideDescTV.setText(slide.getFileName());
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An attachment list id below 1 shows a toast instead of opening
                                // anything.
                                if (slide.getAttachmentlistId() < 1) {
                                    Toast.makeText(
                                            ProductDetailActivity.this,
                                            I18nUtil.getStr(ProductDetailActivity.this, R.string.txt_TIPS_NO_FILE_IN_DB),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    loadingDialog = getNewLoadingDialog();
                                    loadingDialog.show();
                                    // Only the attachment id and the file name come from the
                                    // attachment; the presentation, list and session ids are set
                                    // to 0.
                                    Presentation presentation = new Presentation();
                                    presentation.setId(0);
                                    presentation.setSubject(slide.getFileName());
                                    presentation.setAttachmentlistId(0);
                                    presentation.setAttachmentId(slide.getId());
                                    presentation.setSessionId(0);

                                    Configuration.logAction("product slide download",
                                            "" + slide.getAttachmentlistId(), slide.getFileName(),
                                            BaseActivity.getDeviceInfo());
                                    loadingPdfAndShow(presentation, null);
                                }
                            }
                        });
                        tl.addView(view);
                        tl.addView(tr);
                    }
                }
            }
            // The scroll view is made visible only after all content has been filled in.
            findViewById(R.id.productDetailSV).setVisibility(View.VISIBLE);
        }
    }

}
