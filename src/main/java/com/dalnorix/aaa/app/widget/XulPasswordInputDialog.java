/*
 * Collects a password typed into a row of edit boxes of class "edit_box", one character per box,
 * and checks it against the user-info data provider before reporting the outcome to a
 * PswVerifyListerner. The boxes are wired to a single shared IAddDeleteListener once the page has
 * rendered: adding a character moves focus one box right and deleting moves it one box left. The
 * confirm button gets the "has_focus" class once the joined text reaches six characters. On
 * "PositiveClick" the boxes' text is joined and sent in an asynchronous verify query whose
 * callback notifies the listener and usually dismisses the dialog. dispatchKeyEvent swallows
 * delete and left/right keys and turns BACK into clearing boxes or closing.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.provider.UserInfoProvider;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

public class XulPasswordInputDialog extends XulBaseDialog {

    /**
     * Created in the constructor but attached only in initViews, because the edit boxes can be
     * looked up only after the render is ready.
     */
    private IAddDeleteListener mListener;
    private XulView ensure_btn;
    private XulView mInputTip;
    private PswVerifyListerner pswVerifyListerner;
    /**
     * Set when BACK wipes boxes from a box other than the first; while it is set, the next BACK on
     * box 0 clears that box instead of closing the dialog.
     */
    private boolean brokeInput;

    public interface PswVerifyListerner {
        void onFailed();
        void onOk();
    }
    public XulPasswordInputDialog(Context context) {
        super(context, "page_password_input_dialog");
        mListener = new IAddDeleteListener();
        brokeInput = false;

        initDialog();
        setValue();
    }

    private void initDialog() {
    }

    private void setValue() {
    }

    @Override
    protected void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        initViews();
    }

    /**
     * Each edit box gets an "index" attribute counting from 0 in the order findItemsByClass
     * returns them; findRightEditBox, findLeftEditBox and the BACK handling all navigate by these
     * numbers.
     */
    private void initViews() {
        ensure_btn = _xulRenderContext.findItemById("ensure_btn");
        XulArrayList<XulView> edit_boxs = _xulRenderContext.findItemsByClass("edit_box");
        int index = 0;
        for (XulView edit_box : edit_boxs) {
            XulExt_ExternalEditBox externalView = (XulExt_ExternalEditBox) edit_box.getExternalView();
            externalView.addListener(mListener);
            externalView.setAttr("index", "" + index++);
        }
        mInputTip = _xulRenderContext.findItemById("input_tip");
    }

    @Override
    protected boolean xulDoAction(XulView source, String type, String action, String data, Object userdata) {
        // Only "PositiveClick" starts verification, and super still handles every action
        // afterwards.
        if ("PositiveClick".equals(data)) {
            XulArrayList<XulView> edit_boxs = _xulRenderContext.findItemsByClass("edit_box");
            String psd = getPsdStr(edit_boxs);

            XulLog.i(TAG, "password length :" + psd.length());

            verifyPsw(psd);
        }
        return super.xulDoAction(source, type, action, data, userdata);
    }

    /**
     * Filters TestProvider.DP_USERINFO by the child-lock verify type plus the password; the result
     * arrives later through the callback, not as a return value.
     */
    private void verifyPsw(final String psw) {
        XulLog.i(TAG, "password length :" + psw.length());
        XulDataService
                .obtainDataService()
                .query(TestProvider.DP_USERINFO)
                .where(TestProvider.DK_TYPE)
                .is(TestProvider.DKV_TYPE_VERIFY_CHILD_LOCK)
                .where(TestProvider.DK_CHILD_LOCK_PSW)
                .is(psw)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        super.onResult(clause, code, data);
                        // No data counts as a failure, but this branch leaves the dialog open.
                        if (data == null) {
                            if (pswVerifyListerner != null) {
                                pswVerifyListerner.onFailed();
                            }
                        } else {
                            try {
                                String state = data.getChildNodeValueEx("result", "state");

                                // Only state "300000" reports success; any other state shows the
                                // error tip and returns early while the tip view exists, so the
                                // dialog stays open for another try.
                                if ("300000".equals(state)) {
                                    if (pswVerifyListerner != null) {
                                        pswVerifyListerner.onOk();
                                    }
                                }
                                else {
                                    if (mInputTip != null) {
                                        mInputTip.setAttr("text", "提示：密码输入错误，如忘记支付密码请到营业厅查询或拨打90000客服热线");
                                        mInputTip.resetRender();
                                        return;
                                    }

                                    if ("300100".equals(state)) {
                                        UserInfoProvider.notifyUserOffline();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (pswVerifyListerner != null) {
                                    pswVerifyListerner.onFailed();
                                }
                            }
                            dismiss();
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errCode) {
                        super.onError(clause, errCode);
                        if (pswVerifyListerner != null) {
                            pswVerifyListerner.onFailed();
                        }
                        dismiss();
                    }
                });
    }
    public void setPswVerifyListerner(PswVerifyListerner pswVerifyListerner) {
        this.pswVerifyListerner = pswVerifyListerner;
    }

    /**
     * Both callbacks work from whichever edit box currently holds focus, read through its "index"
     * attribute.
     */
    class IAddDeleteListener implements XulExt_ExternalEditBox.AddDeleteListener {
        @Override
        public void addOne() {
            XulView focus = _xulRenderContext.getLayout().getFocus();
            XulLog.i("Focus", "focus is : " + focus);
            String index = focus.getAttrString("index");
            XulLog.i("addOne", "addOne " + index);
            // Moves one box right and stays put on the last one, e.g. index 2 gives 3 and index 5
            // gives 5.
            int right = findRightEditBox(focus);
            XulArrayList<XulView> edit_boxs = _xulRenderContext.findItemsByClass("edit_box");
            XulView toXul = (right != -1 ? edit_boxs.get(right) : null);
            XulExt_ExternalEditBox externalView = (XulExt_ExternalEditBox) focus.getExternalView();
            // Marks the filled box with a font colour; deleteOne resets it to white.
            focus.setStyle("font-color", "FF0069F0");
            _xulRenderContext.getLayout().requestFocus(toXul);

            String index1 = externalView.getAttr("index", "-1");
            if (toXul != null) {
                XulExt_ExternalEditBox lastEditBox = (XulExt_ExternalEditBox) toXul.getExternalView();
                // When the source box is the last one, focus stays on it, so its text is turned
                // white and its cursor hidden.
                if ("5".equals(index1)) {
                    lastEditBox.setTextColor(Color.parseColor("#FFFFFFFF"));
                    lastEditBox.setCursorVisible(false);
                }
            }

            String psd = getPsdStr(edit_boxs);
            // Six characters means every box is filled, so the confirm button is highlighted.
            if (!TextUtils.isEmpty(psd) && psd.length() == 6) {
                if (ensure_btn != null) {
                    ensure_btn.addClass("has_focus");
                    ensure_btn.resetRender();
                }
            }
        }

        @Override
        public void deleteOne() {
            XulView focus = _xulRenderContext.getLayout().getFocus();
            String index = focus.getAttrString("index");

            XulLog.i("deleteOne", "deleteOne " + index);
            // Moves one box left and stops at the first, e.g. 3 gives 2 and 0 gives 0.
            int left = findLeftEditBox(focus);

            XulArrayList<XulView> edit_boxs = _xulRenderContext.findItemsByClass("edit_box");
            XulView toXul = edit_boxs.get(left);

            focus.setStyle("font-color", "FFFFFFFF");
            _xulRenderContext.getLayout().requestFocus(toXul);

            // Any deletion leaves fewer than six characters, so the highlight is always removed.
            if (ensure_btn != null) {
                ensure_btn.removeClass("has_focus");
                ensure_btn.resetRender();
            }
        }
    }

    private int findRightEditBox(XulView focus) {
        String idx = focus.getAttrString("index");
        int i = XulUtils.tryParseInt(idx);
        if (i < 5) {
            i++;
        }
        else {
            i = 5;
        }
        return i;
    }

    private int findLeftEditBox(XulView focus) {
        String idx = focus.getAttrString("index");
        int i = XulUtils.tryParseInt(idx);
        if (i > 0) {
            i--;
        }
        else {
            i = 0;
        }
        return i;
    }

    /**
     * Joins the "text" attribute of each box in list order, e.g. boxes holding "1", "2" and ""
     * yield "12".
     */
    private String getPsdStr(XulArrayList<XulView> edit_boxs) {
        String psd = "";
        for (XulView edit_box : edit_boxs) {
            String num = edit_box.getAttrString("text");
            psd += num;
        }
        return psd;
    }

    /**
     * Delete and left/right are consumed so they cannot edit or move focus outside the box-by-box
     * flow; BACK is consumed on both down and up, but only ACTION_DOWN acts.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        XulLog.i(TAG, "dispatchKeyEvent" + event.toString());
        boolean consumed;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                XulLog.i(TAG, "skip skip skip "+keyCode);
                consumed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                XulView focus = event.getAction() == KeyEvent.ACTION_DOWN ? _xulRenderContext.getLayout().getFocus() : null;
                if (focus != null) {
                    IXulExternalView externalView = focus.getExternalView();
                    String index = focus.getAttrString("index");
                    if (externalView instanceof XulExt_ExternalEditBox) {
                        XulExt_ExternalEditBox xulExt_externalEditBox = (XulExt_ExternalEditBox) externalView;
                        Editable text = xulExt_externalEditBox.getText();
                        // An index that does not parse becomes -1 and takes the branch that wipes
                        // boxes.
                        int indexNum  = XulUtils.tryParseInt(index, -1);
                        // On the first box, an empty box closes the dialog unless a wipe just
                        // happened; otherwise the box is cleared and the flag reset, so a second
                        // BACK closes.
                        if (indexNum == 0) {
                            if (TextUtils.isEmpty(text) && !brokeInput) {
                                dismiss();
                            }
                            else {
                                text.clear();
                                brokeInput = false;
                            }
                        } else {
                            // Clears every box from 0 up to the focused one, e.g. from index 3
                            // boxes 0 to 3 are emptied and get a visible cursor.
                            brokeInput = true;
                            XulArrayList<XulView> edit_box = _xulRenderContext.findItemsByClass("edit_box");
                            for (int i = 0; i <= indexNum; i++) {
                                XulView xulView = edit_box.get(i);
                                xulView.setAttr("cursor_visible", "true");
                                xulView.setAttr("text", "");
                            }
                        }

                    }
                    else {
                        // BACK while focus is on something other than an edit box, such as the
                        // confirm button, closes the dialog.
                        dismiss();
                    }
                }
                consumed = true;
                break;
            default:
                consumed = super.dispatchKeyEvent(event);
                break;
        }
        return consumed;
    }
}
