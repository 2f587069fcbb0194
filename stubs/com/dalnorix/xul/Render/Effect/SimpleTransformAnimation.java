// Stand-in for the XUL engine's value animation: no frames run; it only stores the source and
// destination values through the subclass hooks.
package com.dalnorix.xul.Render.Effect;

import com.dalnorix.xul.Render.XulViewRender;

public class SimpleTransformAnimation {
	protected XulViewRender _render;
	protected float _val;
	protected float _srcVal;
	protected float _destVal;
	protected Object _transformer;

	public SimpleTransformAnimation(XulViewRender render) {
		_render = render;
	}

	public void storeSrc() {
	}

	public void storeDest() {
	}

	public void restoreValue() {
	}

	public void restoreSrcValue() {
		_val = _srcVal;
		restoreValue();
	}

	public void startAnimation() {
		storeDest();
	}

	public void setTransformer(Object transformer) {
		_transformer = transformer;
	}

	public void prepareAnimation(int duration) {
		storeSrc();
	}
}
