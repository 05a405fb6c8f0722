/*
 * A LinearLayout that wraps an inflated icon, EditText and clear button. XML attributes set the
 * hint, images, background and input type. A text watcher shows the clear button and enables the
 * icon while the text is non-empty. The focus handler hides the button on focus loss and shows it
 * on focus gain if there is text. Text changes go to a TextChangeListener, and focus changes of
 * the inner EditText go to the listener from setOnFocusChangeListener, reported against this
 * wrapper.
 */
package cnc.cad.netmaster.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cnc.cad.netmaster.R;

public class SmartEditText extends LinearLayout {
    private String hint = "";
    /**
     * One of the names that getType maps to an InputType; any other value leaves the layout's
     * input type.
     */
    private String input_type = "";
    private EditText editText = null;
    private ImageView icon;
    private ImageButton delete;

    private int iconSrc;
    private int deleteSrc;
    private int bgID;

    private TextChangeListener listener;
    private OnFocusChangeListener focusListener;

    public SmartEditText(Context context) {
        super(context);
        init(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SelfImageTextAttr);
        // Attributes are read only by this constructor; the other constructors keep the defaults.
        hint = a.getString(R.styleable.SelfImageTextAttr_hint_text);
        iconSrc = a.getResourceId(R.styleable.SelfImageTextAttr_icon_src, 0);
        deleteSrc = a.getResourceId(R.styleable.SelfImageTextAttr_delete_src, 0);
        bgID = a.getResourceId(R.styleable.SelfImageTextAttr_edit_background, 0);
        // getString gives null when the attribute is absent; getType treats null as no type.
        input_type = a.getString(R.styleable.SelfImageTextAttr_input_type);
        a.recycle();

        init(context);
    }

    @SuppressLint("NewApi")
    public SmartEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * "textPassword" yields TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD. -999 means leave the
     * EditText's input type as it is.
     */
    private int getType() {
        if (input_type != null && input_type.trim().length() > 0) {
            if (input_type.equals("textPassword"))
                return InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT;
            else if (input_type.equals("textPhonetic"))
                return InputType.TYPE_CLASS_PHONE
                        | InputType.TYPE_TEXT_VARIATION_PHONETIC;
            else if (input_type.equals("textEmailAddress"))
                return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        | InputType.TYPE_CLASS_TEXT;
            else if (input_type.equals("text"))
                return InputType.TYPE_CLASS_TEXT;
            else
                return -999;
        } else {
            return -999;
        }
    }

    private void init(final Context context) {
        // Inflated without a parent; the addView call below supplies MATCH_PARENT params.
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_image_edittext, null);

        editText = (EditText) view.findViewById(R.id.et_content);
        icon = (ImageView) view.findViewById(R.id.iv_icon);
        delete = (ImageButton) view.findViewById(R.id.ib_clean);

        // bgID is 0 in the constructors that skip attributes, and 0 removes the EditText's
        // background.
        editText.setBackgroundResource(bgID);
        editText.setHint(hint);

        int type = getType();
        if (type != -999)
            editText.setInputType(type);

        // The icon's enabled state follows whether there is text, and the clear button starts
        // hidden.
        icon.setEnabled(false);
        delete.setVisibility(View.GONE);
        // Resource 0 hides the icon; setIconSrc shows it again later.
        if (iconSrc == 0)
            icon.setVisibility(View.GONE);
        else
            icon.setImageResource(iconSrc);

        delete.setImageResource(deleteSrc);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // The listener sees every change first, including the empty text set by the clear
                // button.
                if (listener != null)
                    listener.onTextChange(s.toString());
                // The button shows on any non-empty text even without focus, for example after
                // setText.
                if (s != null && !s.toString().equals("")) {
                    icon.setEnabled(true);
                    delete.setVisibility(View.VISIBLE);
                } else {
                    icon.setEnabled(false);
                    delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    delete.setVisibility(View.GONE);
                } else {
                    String text = editText.getText().toString();
                    if (text != null && !text.equals("")) {
                        delete.setVisibility(View.VISIBLE);
                    }
                }
                if (focusListener != null)
                    focusListener.onFocusChange(SmartEditText.this, hasFocus);
            }
        });

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires onTextChanged, which hides the button and disables the icon.
                editText.setText("");
            }
        });
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        this.editText.setText(text);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setTextHintLabel(String hint) {
        this.hint = hint;
        editText.setHint(hint);
    }

    public void setEdttext_inputtype(String input_type) {
        this.input_type = input_type;
        int type = getType();
        if (type != -999)
            editText.setInputType(type);
    }

    public void setIconSrc(int icon_src) {
        this.iconSrc = icon_src;
        icon.setImageResource(icon_src);
        icon.setVisibility(View.VISIBLE);
    }

    public void setDeleteSrc(int delete_src) {
        this.deleteSrc = delete_src;
        delete.setImageResource(delete_src);
    }

    public void setEditTextBackground(int bgResId) {
        this.bgID = bgResId;
        editText.setBackgroundResource(bgResId);
    }

    public interface TextChangeListener {
        public void onTextChange(String value);
    }

    public void setLinstener(TextChangeListener linstener) {
        this.listener = linstener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        this.focusListener = l;
    }

    public void setMaxLength(int length) {
        if (editText != null) {
            // Replaces any filters already on the EditText with this one length limit.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                    length) });
        }
    }

    public void moveCursorToEnd() {
        if (editText != null) {
            Editable txt = editText.getText();
            // Puts the caret after the last character, for example after setText.
            Selection.setSelection(txt, txt.length());
        }
    }
}
