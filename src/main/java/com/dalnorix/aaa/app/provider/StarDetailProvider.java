/*
 * Loads a star's detail for any clause sent to this provider, keyed by the clause's label_id
 * condition. The HTTP reply is reshaped into a "star_info" node with basic_info, posters and desc
 * children. Fields come from the reply's "i" node and, when present, from its arg_list child. If a
 * step is missing, a partly filled node is delivered rather than an error; only a failed request
 * or an empty body yields an error.
 */
package com.dalnorix.aaa.app.provider;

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

public class StarDetailProvider extends TestProvider {
	public static final String TARGET_NAME = DP_STAR_DETAIL;
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new StarDetailProvider());
	}

	/**
	 * Every clause, whatever its kind or action, is answered by the same star detail operation.
	 */
	@Override
	public XulDataOperation execClause(XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		return queryStarDetail(ctx, clauseInfo);
	}

	private XulDataOperation queryStarDetail(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation ret = new XulDataOperation() {
			@Override
			public boolean exec(XulDataCallback callback) throws XulDataException {
				XulHttpStack.newTask("n39_a_5")
						.addQuery("nns_label_id", clauseInfo.getConditionValue("label_id"))
							.get(new XulHttpStack.XulHttpResponseHandler() {
								@Override
								public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
									XulDataService.Clause clause = clauseInfo.getClause();
									// A status other than 200 or an empty body sets error -1 with
									// a message and delivers an error.
									if (response.code != 200 || response.data == null) {
										clause.setError(-1, "获取明星信息失败");
										ctx.deliverError(callback, clause);
									} else {
										XulDataNode result = XulDataNode.obtainDataNode("star_info");
										XulDataNode epg = null;
										try {
											epg = XulDataNode.build(response.data);
											// If the reply cannot be parsed, the resulting
											// exception is caught below and the empty star_info
											// node is still delivered.
											XulDataNode i = epg.getChildNode("i");
											// Without an "i" node, the bare star_info node is
											// delivered. Returning here keeps the delivery after
											// the try from running a second time.
											if (i == null) {
												ctx.deliverResult(callback, clause, result);
												return 0;
											}
											// Reads come from a clone of "i" rather than from the
											// parsed tree itself.
											XulDataNode infoNode = i.makeClone();
											XulDataNode args = infoNode.getChildNode("arg_list");

											// basic_info, posters and desc are appended before any
											// field is read, so they exist even when arg_list is
											// absent.
											XulDataNode basicNode = result.appendChild("basic_info");
											{
												XulDataNode images = result.appendChild("posters");

												XulDataNode descNode = null;
												descNode = result.appendChild("desc");
												basicNode.appendChild("type",infoNode.getChildNodeValue("type"));
												basicNode.appendChild("id",infoNode.getChildNodeValue("id"));
												basicNode.appendChild("name",infoNode.getChildNodeValue("name"));
												basicNode.appendChild("nickname",infoNode.getChildNodeValue("alias_name"));
												XulDataNode descInfoNode = infoNode.getChildNode("info");
												// The info node is copied into desc only when
												// present; otherwise desc stays empty.
												if (descInfoNode != null) {
													XulDataNode descips = descInfoNode.makeClone();
													descNode.appendChild(descips);
												}

												String bag_ground= infoNode.getChildNodeValue("background");
												String hzimg = infoNode.getChildNodeValue("img_v");
												String sqimg =  infoNode.getChildNodeValue("img_h");
												String squimg = infoNode.getChildNodeValue("img_s");

												//将背景图片设置为前两个中非空的一个；
												bag_ground = DataModelUtils.selectFirstNotEmptyString(bag_ground,sqimg);
												// The four images are added as background,
												// horizontal (img_h), vertical (img_v) and square
												// (img_s).
												DataModelUtils.imageListAddItem(images, bag_ground, "background");
												DataModelUtils.imageListAddItem(images, sqimg, "horizontal");
												DataModelUtils.imageListAddItem(images, hzimg,"vertical");
												DataModelUtils.imageListAddItem(images,squimg,"square");
											}

											// Without arg_list, only the basic fields, images and
											// description are delivered, and returning here avoids
											// a second delivery.
											if (args == null) {
												ctx.deliverResult(callback, clause, result);
												return 0;
											}

											//将值设置到Node
											basicNode.appendChild("en_name", args.getChildNodeValue("en_name"));
											// Each arg_list value is copied into basic_info under
											// the same name, except where the name changes below.
											basicNode.appendChild("old_name", args.getChildNodeValue("old_name"));
											basicNode.appendChild("sex", args.getChildNodeValue("sex"));
											basicNode.appendChild("birthday", args.getChildNodeValue("birthday"));
											basicNode.appendChild("height", args.getChildNodeValue("height"));
											basicNode.appendChild("weight", args.getChildNodeValue("weight"));
											basicNode.appendChild("constellation", args.getChildNodeValue("constellation"));
											basicNode.appendChild("area", args.getChildNodeValue("area"));
											basicNode.appendChild("nation", args.getChildNodeValue("nation"));
											basicNode.appendChild("college", args.getChildNodeValue("college"));
											basicNode.appendChild("profession", args.getChildNodeValue("profession"));
											// works becomes representative_work, label_id becomes
											// current_label_id, and label_id_v2 becomes
											// all_label_id.
											basicNode.appendChild("representative_work", args.getChildNodeValue("works"));
											basicNode.appendChild("current_label_id", args.getChildNodeValue("label_id"));
											basicNode.appendChild("all_label_id", args.getChildNodeValue("label_id_v2"));

											// story is added under the desc node created earlier,
											// next to any copied info node.
											result.getChildNode("desc").appendChild("story", args.getChildNodeValue("story"));
										} catch (Exception e) {
											// Failures are only printed, so whatever was built
											// before the failure is delivered by the line below.
											e.printStackTrace();
										}
										ctx.deliverResult(callback, clause, result);
									}
									return 0;
								}
							});
				// The HTTP task is queued first; the value exec returns then comes from the parent
				// operation's exec.
				return super.exec(callback);
			}
		};
		return ret;
	}
}
