/*
 * Handles query clauses chosen by the action condition: one action converts a list of ids into a
 * type, an id and an argument list, and the other fetches grouped image lists. Each path returns a
 * XulDataOperation whose exec sends an HTTP request, parses the reply with XulDataNode.build and
 * reshapes it into a new node before delivering it. Any other action, or no action, yields null.
 */
package com.dalnorix.aaa.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class CommoneProvider extends TestProvider {
    public static final String TARGET_NAME = DP_COMMON;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new CommoneProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        // With no action condition, or with an action not matched here, no operation is produced.
        XulClauseInfo.Conditions actionCondition = clauseInfo.getCondition(DK_ACTION);
        if (actionCondition != null) {
            if (actionCondition.test(DKV_ACT_TRANSFORMAT_KEYS)) {
                return dealTransformatKeys(ctx, clauseInfo);
            } else if (actionCondition.test(DKV_ACT_GET_IMAGES)) {
                return getImages(ctx, clauseInfo);
            }
        }
        return null;
    }

    private XulDataOperation dealTransformatKeys(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        final String ids = clauseInfo.getConditionValue(DK_IDS);
        // An empty ids value produces no operation, because the method falls through to return
        // null.
        if (TextUtils.isEmpty(ids)) {
            //TODO 返回错误信息
        } else {
            final String index = clauseInfo.getConditionValue(DK_INDEX);
            final String mode = clauseInfo.getConditionValue(DK_MODE);
            final String type = clauseInfo.getConditionValue(DK_NNS_TYPE);
            final String videoType = clauseInfo.getConditionValue(DK_VIDEO_TYPE);


            return new XulDataOperation() {
                public XulDataService.Clause clause = clauseInfo.getClause();

                @Override
                public boolean exec(final XulDataCallback callback) throws XulDataException {
		            // Only ids is required; index, mode, type and video type are sent only when
		            // they are non-empty.
		            XulHttpStack.XulHttpTask httpStack = XulHttpStack.newTask("n39_a_8");
		            httpStack.addQuery("nns_ids", ids);
		            if (!TextUtils.isEmpty(index)) {
			            httpStack.addQuery("nns_index", index);
		            }
		            if (!TextUtils.isEmpty(mode)) {
			            httpStack.addQuery("nns_mode", mode);
		            }
		            if (!TextUtils.isEmpty(type)) {
			            httpStack.addQuery("nns_type", type);
		            }
		            if (!TextUtils.isEmpty(videoType)) {
			            httpStack.addQuery("nns_video_type", videoType);
		            }
		            httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
			            @Override
			            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				            // A missing body is reported as error -1, and a parse exception as
				            // error -2.
				            if (response.data == null) {
					            clause.setError(-1, "response data is null");
					            ctx.deliverError(callback, clause);
				            } else {
					            try {
						            XulDataNode cmsDataNode = XulDataNode.build(response.data);
						            if (cmsDataNode != null) {
							            // Only the first l/il/i node is used. The result is an
							            // info node with type and id attributes plus the arg_list
							            // child; when that node is absent, an empty info node is
							            // still delivered.
							            XulDataNode cmsInfoDataNode = cmsDataNode.getChildNode("l", "il", "i");
							            XulDataNode dataNode = XulDataNode.obtainDataNode("info");
							            if (cmsInfoDataNode != null) {
								            dataNode.setAttribute("type", cmsInfoDataNode.getChildNodeValue("type"));
								            dataNode.setAttribute("id", cmsInfoDataNode.getChildNodeValue("id"));
								            dataNode.appendChild(cmsInfoDataNode.getChildNode("arg_list"));
							            }
							            ctx.deliverResult(callback, clause, dataNode);
						            }
					            } catch (Exception e) {
						            e.printStackTrace();
						            clause.setError(-2, "parse weather info error");
						            ctx.deliverError(callback, clause);
					            }
				            }
				            return 0;
			            }
		            });
		            return true;
	            }
            };
        }
        return null;
    }

	private XulDataOperation getImages(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		final String type = clauseInfo.getConditionValue(DK_NNS_TYPE);
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n36_a_4").addQuery("nns_type", type).
						get(new XulHttpStack.XulHttpResponseHandler() {
							@Override
							public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
								XulDataService.Clause clause = clauseInfo.getClause();
								// Any reply other than HTTP 200 with a body is reported as error
								// -1, and response.code is also set to -1.
								if (response.code == 200 && response.data != null) {
									try {
										String state;
										XulDataNode images = XulDataNode.obtainDataNode("images");
										XulDataNode epg = XulDataNode.build(response.data);
										if (epg != null) {
											// A result state other than 0 is reported as error -1.
											state = epg.getChildNode("result").getChildNodeValue("state");
											if (!"0".equals(state)) {
												clause.setError(-1, "获取图片列表失败");
												ctx.deliverError(callback, clause);
											} else {
												// Walks each il/i group as a chain of siblings, and
												// inside each group every l/il/i image, producing
												// one image node per group with name, id and a list
												// of item nodes carrying url and desc.
												XulDataNode info = epg.getChildNode("il", "i");
												while (info != null) {
													XulDataNode image = images.appendChild("image");
													image.appendChild("name", info.getChildNodeValue("name"));
													image.appendChild("id", info.getChildNodeValue("id"));
													XulDataNode listNode = image.appendChild("list");
													XulDataNode imageNode = info.getChildNode("l", "il", "i");
													while (imageNode != null) {
														XulDataNode itemNode = listNode.appendChild("item");
														itemNode.appendChild("url", imageNode.getChildNodeValue("img_url"));
														itemNode.appendChild("desc", imageNode.getChildNodeValue("description"));
														imageNode = imageNode.getNext();
													}
													info = info.getNext();
												}
												ctx.deliverResult(callback, clause, images);
											}
										}
									} catch (Exception e) {
										// Exceptions while reading the reply, such as a missing
										// result node, are also reported as error -1.
										clause.setError(-1, "获取图片列表失败");
										ctx.deliverError(callback, clause);
										e.printStackTrace();
									}
								} else {
									response.code = -1;
									clause.setError(-1, "获取图片列表失败");
									ctx.deliverError(callback, clause);
								}
								return 0;
							}
						});
				// Returns true as soon as the request is issued; the result or the error reaches
				// the callback from onResult.
				return true;
			}
		};
	}
}
