// Stand-in for the XUL engine's text renderer: keeps the text set through edit(); draws nothing.
package com.dalnorix.xul.Render.Text;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulViewRender;

public abstract class XulTextRenderer {
	protected XulViewRender _render;
	protected String _text;

	protected XulTextRenderer(XulViewRender render) {
		_render = render;
	}

	public boolean isEmpty() {
		return _text == null || _text.length() == 0;
	}

	public TextEditor edit() {
		return new TextEditor();
	}

	public void drawText(XulDC dc, float x, float y, float width, float height) {
	}

	public class TextEditor {
		private String _newText = _text;

		public TextEditor setText(String text) {
			_newText = text;
			return this;
		}

		public TextEditor setMultiline(boolean multiline) {
			return this;
		}

		public TextEditor setAutoWrap(boolean autoWrap) {
			return this;
		}

		public TextEditor setDrawEllipsis(boolean drawEllipsis) {
			return this;
		}

		public TextEditor setFontColor(int color) {
			return this;
		}

		public TextEditor setFontSize(float size) {
			return this;
		}

		public void finish(boolean recalAutoWrap) {
			_text = _newText;
		}
	}
}
