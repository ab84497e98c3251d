/*
 * Offers a bottom panel that previews or shares the JsonModel held in content; the panel acts only
 * when content is an Assignment or a Catalogue. Preview opens PreviewActivity with a page URL and
 * the model as JSON. Sharing an Assignment sends its shareUrl through WeChatShare. A Catalogue
 * first asks the server to create a word set, then stores and shares that word set instead.
 */
package com.privoza.client.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.JsonModel;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.ui.PreviewActivity;
import com.privoza.client.util.ErrorHandler;

public class ShareDialog extends BottomPopDialog implements View.OnClickListener {

    protected Activity activity;
    protected JsonModel content;

    public ShareDialog(Activity activity){
        this(activity, R.layout.share_panel);
    }

    protected ShareDialog(Activity activity, int layoutId){
        super(activity);
        this.activity = activity;
        View layout = LayoutInflater.from(activity).inflate(layoutId, null);
        layout.findViewById(R.id.wechat).setOnClickListener(this);
        layout.findViewById(R.id.wechat_moment).setOnClickListener(this);
        layout.findViewById(R.id.btn_preview).setOnClickListener(this);
        setContentView(layout);
    }

	private void shareQuizSet(int id, Assignment quizSet){

        // The link is read from the model's shareUrl field, and any id other than the two WeChat
        // buttons shares nothing.
        String shareUrl = quizSet.getString("shareUrl");

		switch(id){
		case R.id.wechat:
			WeChatShare.getInstance(activity).shareHomeworkLinkToWeChat(activity, shareUrl, quizSet, false);
			break;
		case R.id.wechat_moment:
			WeChatShare.getInstance(activity).shareHomeworkLinkToWeChat(activity, shareUrl, quizSet, true);
			break;
		}
	}

    public void setContent(JsonModel content){
        // Once an Assignment is held, later calls are ignored, so a word set created from a
        // catalogue is not replaced.
        if(this.content == null || !(this.content instanceof Assignment)){
            this.content = content;
        }
    }

    @Override
	public void onClick(final View view) {
        final int id = view.getId();
		if (id == R.id.btn_preview) {
            String previewUrl;
            // An Assignment supplies its getCatalogueName() value as the page URL, and any other
            // content, including null, makes preview return without starting anything.
            if(content instanceof Assignment){
                previewUrl = ((Assignment)content).getCatalogueName();
            }else if(content instanceof Catalogue){
                Catalogue wordSet = (Catalogue) content;
                previewUrl = wordSet.getTestPreviewUrl();
            }else
                return;
            Intent intent = new Intent(activity, PreviewActivity.class);
            intent.putExtra("web_url", previewUrl);
            // The action and extra key differ by type: preview_quiz_set with quiz_set for an
            // Assignment, preview_word_set with word_set for a Catalogue.
            if(content instanceof Assignment) {
                intent.setAction("preview_quiz_set");
                intent.putExtra("quiz_set", content.toJSONString());
            } else {
                intent.setAction("preview_word_set");
                intent.putExtra("word_set", content.toJSONString());
            }
			activity.startActivity(intent);
		} else if (content instanceof Assignment){
			shareQuizSet(id, (Assignment) content);
        }else if(content instanceof Catalogue){
            // create a word set from the catalogue, then share it
            RequestBuilder requestBuilder = new RequestBuilder(String.format("words/catalogues/%d/newWordSet", content.getId()));
            requestBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder request, ApiException error, JsonModel data) {
                    if(error == null){
                        Assignment wordSet = data.getModel(Assignment.class, "wordSet");
                        // Storing the new word set as content lets the next share click skip the
                        // server request.
                        content = wordSet;
                        shareQuizSet(id, wordSet);
                    }else{
                        // On failure nothing is shared and content stays the catalogue, so a later
                        // tap sends the request again.
                        ErrorHandler.handleApiException(activity, error);
                    }
                }
            });
        }
	}
}
