/*
 * An extension panel, 210 dp high, that hosts a CameraSelectView and listens for its clicks.
 * Camera and album taps are handed to NewFunctionCallBack with the matching function-name string,
 * and chosen images are sent one by one as picture messages. Photos are reloaded on each resume.
 */
package cn.xiaoneng.chatoperator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.xiaoneng.album.cameraselect.bean.Image;
import cn.xiaoneng.chatuicore.NSDKMsgUtils;
import cn.xiaoneng.funcplus.NewFunctionCallBack;
import cn.xiaoneng.uiview.CameraSelectView;
import cn.xiaoneng.utils.NtLog;

import com.xiaoneng.xnchatui.R;

import java.util.List;

/**
 * 选择相机类
 */

public class CameraSelectFragment extends BaseChatExtensionFragment implements CameraSelectView.OnCameraClickListener{
    private CameraSelectView cameraSelectView;

    @Override protected void initCustomData(Bundle bundle) {
        super.initCustomData(bundle);
    }

    @Override public int getContainerHeight() {
        // Value is in dp; the base onCreateView converts it to pixels for the root view.
        return 210;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nt_fragment_camera_select, container, false);
        cameraSelectView = (CameraSelectView) view.findViewById(R.id.xn_camera_select);
        return view;
    }

    @Override protected void initListener() {
        // Runs from onViewCreated, after initView has assigned cameraSelectView.
        cameraSelectView.setCameraClickListener(this);
    }

    @Override protected void initData() {
        super.initData();
    }

    @Override protected void recycle() {
        super.recycle();
    }


    @Override
    public void onClickCamera() {
        //点击相机按钮
        NewFunctionCallBack.getInstance().xiaonengCallBack(
                getActivity(), getActivity().getResources().getString(R.string.xn_function_camera));
    }

    @Override
    public void onClickAlbum() {
        //更多按钮
        NewFunctionCallBack.getInstance().xiaonengCallBack(
                getActivity(), getActivity().getResources().getString(R.string.xn_function_album));
    }

    @Override
    public void onResume() {
        super.onResume();
        NtLog.i_logic("loadPhoto");
        // Reloaded on every resume rather than once in initData.
        cameraSelectView.loadPhoto();
    }

    @Override
    public void onClickSendPhoto(List<Image> selectImagePathArray) {
        // A null or empty selection sends nothing; each image is sent separately, with its path
        // passed as both path arguments.
        if (null != selectImagePathArray && selectImagePathArray.size() > 0) {
            //发送图片
            for (Image image : selectImagePathArray) {
                NSDKMsgUtils.getInstance().sendPicMsg(image.path, image.path, 0);
            }
        }
    }
}
