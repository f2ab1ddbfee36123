/*
 * Builds the view shown when a page cannot be loaded. It uses the cached page image with its cache
 * date when both are stored, and otherwise a generic connection error layout.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * エラー画像を作成するクラス<br>
 */
public class MakeErrorView {
    //レイアウトのインフレーションを行う際に使用される
    private LayoutInflater inflater;
    //呼び出し元の画面
    private Context context;

    //コンストラクタ
    public MakeErrorView(Context context){
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public View makeView(){
        View insideView;
        MyPageCache myPageCache = new MyPageCache();
        Bitmap myPageImage = myPageCache.loadCache(context);
        String cacheDate = myPageCache.loadCacheDate(context);

        // Both the image and the date must be present; if either is missing, the generic error
        // view is used.
        if(myPageImage != null && cacheDate != null ){
            insideView = setMembersError(myPageImage,cacheDate);
        }else{
            insideView = setOtherError();
        }
        return insideView;
    }

    private View setOtherError(){
        View errorView = inflater.inflate(R.layout.connection_error_view,null);

        return errorView;
    }

    /**
     * キャッシュして保存した画像と日付を出力させる<br>
     */
    private View setMembersError(Bitmap myPageImage,String cacheDate){
        // Inflated with no parent, so the caller must attach the returned view itself.
        View iView = inflater.inflate(R.layout.members_image,null);

        //キャッシュ画像
        ImageView mImagePage = iView.findViewById(R.id.backgroundImage);
        //キャッシュ日付
        TextView mTextBackPage = iView.findViewById(R.id.capeDate);

        mImagePage.setImageBitmap(myPageImage);
        mTextBackPage.setText(cacheDate);


        return iView;
    }
}
