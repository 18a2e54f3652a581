/*
 * Renders the wallet top-up and transaction screens as one custom view that paints every element
 * itself on a canvas and lays invisible buttons over it for touch and accessibility. The shared
 * flow object holds the current screen name, the chosen amount, filters, bitmaps and transaction
 * data. rebuild() reads flow.screen to recreate the touch targets, and onDraw() reads the same
 * field to pick a painter. Both work in fixed design units that are scaled to the view width, so
 * each hit rectangle must match the coordinates its painter draws at. Button actions either call
 * back into the flow or change flow state and then call rebuild() or invalidate() again.
 */
package id.biz.satset.driver.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import id.biz.satset.driver.HybridHomeActivity;
import id.biz.satset.driver.backend.DriverIdentity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class WalletFlowView extends ViewGroup {
    /**
     * Holds all screen state and actions: the painters read its fields, and button clicks call its
     * methods.
     */
    private final WalletFlow flow;
    /**
     * Every drawing helper shares this one Paint, so each helper sets the style, shader, colour
     * and stroke it needs instead of relying on what the previous call left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Caches asset bitmaps by the name passed to img(). Only successful decodes are stored, so a
     * missing asset is looked up again on every draw.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Maps each overlay button to its rectangle in design units. Insertion order is kept, so
     * measure and layout visit buttons in the order hit() added them. It is cleared together with
     * removeAllViews() in rebuild().
     */
    private final Map<View, RectF> areas = new LinkedHashMap<>();
    /**
     * Pixels per design unit, set in onMeasure as width / 691; a 1080-pixel-wide view gives about
     * 1.563.
     */
    private float scale = 1.0F;
    /**
     * Content height in design units. rebuild() resets it to 1426, the history and pending screens
     * raise it, and onMeasure multiplies it by scale.
     */
    private float height = 1426.0F;
    /**
     * History rows fetched in rebuild() and reused by history(), so the drawn rows line up with
     * the row buttons built from the same list.
     */
    private List<JSONObject> rows = new ArrayList<>();

    private static final int NAVY = 0xFF050629;
    private static final int BLUE = 0xFF000ADF;
    private static final int RED = 0xFFE60016;
    private static final int GREEN = 0xFF008611;

    WalletFlowView(WalletFlow flow) {
        super(flow.host);
        this.flow = flow;
        // A ViewGroup skips onDraw by default; without this call only the background colour would
        // appear.
        setWillNotDraw(false);
        setBackgroundColor(0xFFF9FBFF);
        // Uses a software layer so the shadow layers set in card() render under shapes; hardware
        // acceleration draws shadow layers on non-text shapes only from API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    // Transparent button over a design-space rectangle; serves as touch target and accessibility label.
    private void hit(String label, float x, float y, float w, float h, Runnable action) {
        // Empty text and a transparent background make the button invisible. Zero minimum sizes
        // and padding let it shrink to small areas such as the 45x40 copy target. The content
        // description is the only label screen readers get.
        Button button = new Button(getContext());
        button.setText("");
        button.setBackground(new ColorDrawable(0));
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(0,0,0,0);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        // The rectangle is stored in design units; onMeasure and onLayout convert it to pixels
        // with the current scale.
        areas.put(button, new RectF(x,y,x+w,y+h));
        addView(button);
    }

    void rebuild() {
        // The owner check runs before any views are touched, so on failure the activity closes
        // without building the screen.
        if (!flow.validOwner()) { flow.host.finish(); return; }
        // Views, areas and height are cleared together so no target from the previous screen
        // survives. Every branch below adds the back target at the top-left first.
        removeAllViews(); areas.clear(); height = 1426F;
        hit("Kembali", 20,10,80,70, flow::back);
        // These screen names must match the cases in onDraw() and header(), because the same
        // string selects both the targets and the painter.
        String s=flow.screen;
        if (s.equals("select")) {
            long[] amounts={10000,20000,50000,100000,200000,500000};
            // Six preset amounts sit in a 3x2 grid of 207x96 cells on 220/110 spacing, matching
            // selection(). Index 4 lands at x = 24 + 1*220 = 244, y = 459 + 1*110 = 569. Picking
            // one stores the amount, creates a new 32-character request id from a UUID with its
            // dashes removed, and rebuilds so the chosen cell is highlighted.
            for(int i=0;i<6;i++){ long v=amounts[i]; hit("Pilih "+StoryboardData.money(v),24+(i%3)*220,459+(i/3)*110,207,96,()->{flow.amount=v;flow.requestId=UUID.randomUUID().toString().replace("-","");rebuild();});}            
            // The balance toggle only flips a flag and redraws, because hiding the balance changes
            // no touch targets.
            hit("Pilih Rp1.000.000",18,689,250,86,()->{flow.amount=1000000;rebuild();}); hit("Nominal Lainnya",281,689,392,86,flow::nominal); hit("Tampilkan atau sembunyikan saldo",222,230,65,55,()->{flow.hideBalance=!flow.hideBalance;invalidate();}); hit("Lanjutkan Pembayaran QRIS",15,1257,661,86,flow::payment);
        } else if (s.equals("payment")) {
            // The submit label is read from flow.busy at this point, so the spoken label changes
            // only when rebuild() runs again.
            hit("Tambah Foto Bukti Transfer",30,1112,635,108,flow::upload); hit("Download QRIS",65,1017,220,38,()->flow.download(false)); hit("Bagikan QRIS",300,1017,50,38,flow::share); hit("Lihat QRIS lebih besar",31,589,350,417,()->flow.image(false)); hit(flow.busy ? "Mengirim konfirmasi" : "Kirim Konfirmasi Pembayaran",14,1352,663,60,flow::submit);
        } else if (s.equals("history")) {
            // The refresh target reloads both the flow's data and the host runtime. Each filter
            // button captures its own name, stores it and rebuilds, which fetches rows again
            // through flow.history(). Row targets start at y 532: the list top of 497 plus the
            // first 35-unit day header drawn in history().
            hit("Perbarui riwayat",568,212,92,105,()->{flow.refresh(); flow.host.runtime.refresh();}); String[] filters={"Semua","Isi Saldo","Pemasukan","Pengeluaran"}; for(int i=0;i<4;i++){ String name=filters[i]; hit(name,20+i*165,355,158,55,()->{flow.filter=name;rebuild();});}            hit("Pilih Rentang Tanggal",20,425,651,56,flow::dates); float y=532; long lastDay=-1; rows=flow.history();
            // Each new day gets a 35-unit header above its rows (drawn in history()).
            for(JSONObject r:rows){long day=StoryboardData.startOfDay(WalletFlowData.time(r)); if(day!=lastDay){ if(lastDay!=-1)y+=35; lastDay=day;} final JSONObject tx=r; hit("Detail "+WalletFlowData.title(r)+", "+WalletFlowData.status(r),20,y,651,90,()->{if(WalletFlowData.isTopup(tx))flow.open(tx); else flow.details(tx);}); y+=96;}
            // Page height grows with the list. With ten rows on one day, y ends at 532 + 10*96 =
            // 1492, so height = max(1426, 1842) = 1842 and the back target sits at 1758. Short
            // lists keep 1426. history() draws its back button at the same height - 84.
            height=Math.max(1426,y+350); hit("Kembali ke Dompet",18,height-84,655,70,()->flow.host.finish());
        } else if (s.equals("detail")) {
            // The detail targets cover the copy icon, the two proof buttons and the back button
            // that detail() draws. loadProof() is called each time this screen is built.
            hit("Salin ID Transaksi",620,548,45,40,flow::copy); hit("Lihat Lebih Besar",366,972,258,64,()->flow.image(true)); hit("Unduh Bukti",366,1055,258,64,()->flow.download(true)); hit("Kembali ke Riwayat",18,1353,655,66,()->flow.show("history")); flow.loadProof();
        } else if (s.equals("success")) {
            // Going home starts the home activity with clear-top and single-top flags, so an
            // existing instance is reused and the activities above it are removed, then this one
            // closes.
            hit("Kembali ke Dompet",17,1225,657,70,()->flow.host.finish()); hit("Kembali ke Beranda",17,1311,657,73,()->{flow.host.startActivity(new Intent(flow.host,HybridHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)); flow.host.finish();});
        } else if (s.equals("rejected")) {
            hit("Unggah Ulang Bukti Pembayaran",17,1105,657,63,flow::retry); hit("Kembali ke Dompet",17,1186,657,64,()->flow.host.finish()); hit("Bantuan WhatsApp",17,1270,657,124,flow::support);
        } else {
            // The final branch serves the "pending" screen and any name not matched above. Its
            // 1465 height and targets match what pending() draws.
            height=1465; hit("Lihat Bukti",345,1081,283,51,()->flow.image(true)); hit("Bantuan WhatsApp",16,1281,658,95,flow::support); hit("Kembali ke Dompet",18,1394,655,70,()->flow.host.finish()); flow.loadProof();
        }
        // The button count and page height may have changed, so layout must be redone before the
        // redraw.
        requestLayout(); invalidate();
    }
    // Everything is laid out and drawn in a 691-unit-wide design space scaled to the view width.
    @Override protected void onMeasure(int w,int h){ int width=MeasureSpec.getSize(w); scale=width/691F; int minHeight=getResources().getDisplayMetrics().heightPixels -Math.round(48*getResources().getDisplayMetrics().density); setMeasuredDimension(width,Math.max(Math.round(height*scale), minHeight)); for(Map.Entry<View,RectF>e:areas.entrySet()){int ww=Math.round(e.getValue().width()*scale),hh=Math.round(e.getValue().height()*scale); e.getKey().measure(MeasureSpec.makeMeasureSpec(ww,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(hh,MeasureSpec.EXACTLY));}}
    /**
     * Each button is placed at its scaled top-left corner and keeps the exact size onMeasure gave
     * it.
     */
    @Override protected void onLayout(boolean c,int l,int t,int r,int b){ for(Map.Entry<View,RectF>e:areas.entrySet()){RectF rect=e.getValue(); int x=Math.round(rect.left*scale),y=Math.round(rect.top*scale); e.getKey().layout(x,y,x+e.getKey().getMeasuredWidth(),y+e.getKey().getMeasuredHeight());}}
    /**
     * The canvas is scaled once so every painter works in design units. The background gradient
     * uses getHeight()/scale so it also covers the extra height from the minimum-height rule in
     * onMeasure. Any screen name not listed, including "detail", falls through to detail().
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c); c.save(); c.scale(scale,scale); gradient(c,0,0,691,getHeight()/scale,0xFFFAFCFF,0xFFF9FBFF); header(c); switch(flow.screen){case "select":selection(c);break;case "payment":payment(c);break;case "pending":pending(c);break;case "success":success(c);break;case "rejected":rejected(c);break;case "history":history(c);break;default:detail(c);break;} c.restore();}
    /**
     * The shader is cleared after drawing so later fills on the shared paint do not pick up the
     * gradient.
     */
    private void gradient(Canvas c,float x,float y,float w,float h,int a,int b){paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(x,y,x+w,y+h,a,b,Shader.TileMode.CLAMP)); c.drawRect(x,y,x+w,y+h,paint); paint.setShader(null);}
    /**
     * card() wraps box() in a soft shadow that is cleared right after. outline() and line() switch
     * the paint to stroke and then restore fill, so the fills that follow are unaffected.
     */
    private void box(Canvas c,float x,float y,float w,float h,float r,int color){paint.setStyle(Paint.Style.FILL); paint.setShader(null);paint.setColor(color); c.drawRoundRect(x,y,x+w,y+h,r,r,paint);}private void card(Canvas c,float x,float y,float w,float h,float r,int color){paint.setShadowLayer(5,0,3,0x33566A9E);box(c,x,y,w,h,r,color);paint.clearShadowLayer();}private void outline(Canvas c,float x,float y,float w,float h,float r,int color,float stroke){paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(stroke);paint.setColor(color);c.drawRoundRect(x,y,x+w,y+h,r,r,paint);paint.setStyle(Paint.Style.FILL);}private void line(Canvas c,float x,float y,float x2,float y2,int color,float stroke){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(stroke);paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(color);paint.setShader(null);c.drawLine(x,y,x2,y2,paint);paint.setStyle(Paint.Style.FILL);}
    /**
     * text() draws a dash for null and ellipsizes only when max is positive. fitText() shrinks the
     * font in proportion to the overflow, with a floor of 15: text at 37 measuring 500 against a
     * max of 414 becomes 37*414/500 ≈ 30.6. center() and right() measure with the final font
     * before placing the text. right() ellipsizes first, so the width it measures is that of the
     * shortened text.
     */
    private void text(Canvas c,String s,float x,float y,float size,int color,boolean strong,float max){ if(s==null)s="—";paint.setTypeface(strong?bold:regular);paint.setTextSize(size);paint.setTextScaleX(1F);paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setShader(null); if(max>0&&paint.measureText(s)>max) s=TextUtils.ellipsize(s,new TextPaint(paint),max,TextUtils.TruncateAt.END).toString(); c.drawText(s,x,y,paint);}private void fitText(Canvas c,String s,float x,float y,float baseSize,int col,boolean strong,float max){paint.setTypeface(strong?bold:regular);paint.setTextSize(baseSize);float width=paint.measureText(s);float size=width>max?baseSize*max/width:baseSize;size=Math.max(15,size);text(c,s,x,y,size,col,strong,max);}private void center(Canvas c,String s,float cx,float y,float size,int col,boolean strong){paint.setTypeface(strong?bold:regular);paint.setTextSize(size);text(c,s,cx-paint.measureText(s)/2,y,size,col,strong,0);}private void right(Canvas c,String s,float right,float y,float size,int col,boolean strong,float max){paint.setTypeface(strong?bold:regular);paint.setTextSize(size);if(max>0)s=TextUtils.ellipsize(s,new TextPaint(paint),max,TextUtils.TruncateAt.END).toString();text(c,s,right-paint.measureText(s),y,size,col,strong,0);}
    /**
     * Wraps text into at most the given number of lines, ending with an ellipsis. The extra line
     * spacing is lead minus the font height, so baselines end up lead units apart. Translating by
     * the ascent makes y the first baseline. Returns y plus the height of the laid-out text.
     */
    private float paragraph(Canvas c,String s,float x,float y,float width,float size,int color,float lead,int lines){if(s==null)s="";TextPaint tp=new TextPaint(Paint.ANTI_ALIAS_FLAG);tp.setTypeface(regular);tp.setTextSize(size);tp.setColor(color); StaticLayout layout=StaticLayout.Builder.obtain(s,0,s.length(),tp,Math.max(1,Math.round(width))).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(lead-(tp.descent()-tp.ascent()),1F).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build(); c.save();c.translate(x,y+tp.ascent());layout.draw(c);c.restore();return y+layout.getHeight();}
    /**
     * Names starting with "flow_" load from the wallet_storyboard asset folder with that prefix
     * removed; all others load from account_storyboard; both are read as PNG. For example,
     * "flow_success" reads wallet_storyboard/success.png. Any open or decode failure just skips
     * the image.
     */
    private void img(Canvas c,String name,float x,float y,float w,float h){Bitmap b=images.get(name); if(b==null){try(InputStream in=getContext().getAssets().open((name.startsWith("flow_")?"wallet_storyboard/"+name.substring(5):"account_storyboard/"+name)+".png")){b=BitmapFactory.decodeStream(in); if(b!=null)images.put(name,b);}catch(Exception ignored){}} if(b!=null){paint.setStyle(Paint.Style.FILL); paint.setShader(null);paint.setColor(0xFFFFFFFF);c.drawBitmap(b,null,new RectF(x,y,x+w,y+h),paint);}}
    /**
     * arrow() draws a chevron from two 4-unit strokes and, when pointing left, adds a shaft to the
     * right of the tip. badge() draws a 42-unit-tall pill with a centred bold label.
     */
    private void arrow(Canvas c,float x,float y,boolean left,int col){float d=left?-1:1;line(c,x-12*d,y-13,x+2*d,y,col,4);line(c,x+2*d,y,x-12*d,y+13,col,4);if(left)line(c,x-1,y,x+20,y,col,4);}private void circle(Canvas c,float cx,float cy,float r,int col){paint.setColor(col);paint.setStyle(Paint.Style.FILL);paint.setShader(null);c.drawCircle(cx,cy,r,paint);}private void badge(Canvas c,String label,float x,float y,float w,int col,int bg){box(c,x,y,w,42,23,bg);center(c,label,x+w/2,y+29,25,col,true);}
    /**
     * Draws a map pin: a circular head above a downward triangle, with a small white dot for the
     * hole.
     */
    private void pin(Canvas c,float x,float y,int col){circle(c,x,y-6,11,col);Path p=new Path();p.moveTo(x-9,y);p.lineTo(x,y+16);p.lineTo(x+9,y);p.close();paint.setColor(col);c.drawPath(p,paint);circle(c,x,y-7,4,0xFFFFFFFF);}
    // Line icons drawn on a 48x48 grid, scaled to the requested size.
    private void icon(Canvas c,String id,float x,float y,float s,int col){c.save();c.translate(x,y);float k=s/48F;c.scale(k,k);paint.setColor(col);paint.setStrokeWidth(3.5F);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);if(id.equals("search")){c.drawCircle(19,19,13,paint);c.drawLine(29,29,42,42,paint);}else if(id.equals("calendar")){c.drawRoundRect(5,9,43,43,4,4,paint);c.drawLine(5,19,43,19,paint);c.drawLine(14,4,14,14,paint);c.drawLine(34,4,34,14,paint);for(int i=0;i<3;i++)for(int j=0;j<2;j++)c.drawPoint(14+i*10,27+j*9,paint);}else if(id.equals("clipboard")){c.drawRoundRect(7,8,41,45,3,3,paint);c.drawRoundRect(17,3,32,13,3,3,paint);for(int i=0;i<3;i++)c.drawLine(14,23+i*7,33,23+i*7,paint);}else if(id.equals("layers")){for(int i=0;i<3;i++){Path p=new Path();int offset=i*8;p.moveTo(3,offset+16);p.lineTo(24,offset+5);p.lineTo(45,offset+16);p.lineTo(24,offset+27);p.close();c.drawPath(p,paint);}}else if(id.equals("filter")){for(int i=0;i<3;i++){int lineY=10+i*14;c.drawLine(4,lineY,44,lineY,paint);box(c,i%2==0?13:30,lineY-4,6,8,2,col);}}else if(id.equals("chart")){box(c,3,28,9,17,2,col);box(c,18,16,9,29,2,col);box(c,33,4,9,41,2,col);}else if(id.equals("wallet")||id.equals("topup")){c.drawRoundRect(4,12,44,41,5,5,paint);c.drawArc(13,3,35,22,180,180,false,paint);if(id.equals("topup")){c.drawLine(24,21,24,34,paint);c.drawLine(17,27,31,27,paint);}else{c.drawRoundRect(29,21,46,33,3,3,paint);c.drawPoint(35,27,paint);}}else if(id.equals("coins")){c.drawOval(3,4,43,17,paint);for(int i=0;i<3;i++)c.drawArc(3,5+i*10,43,24+i*10,0,180,false,paint);c.drawLine(3,10,3,37,paint);c.drawLine(43,10,43,37,paint);}else if(id.equals("eye")){Path p=new Path();p.moveTo(2,24);p.quadTo(24,-3,46,24);p.quadTo(24,51,2,24);c.drawPath(p,paint);c.drawCircle(24,24,7,paint);}else if(id.equals("bike")){c.drawCircle(10,36,8,paint);c.drawCircle(38,36,8,paint);c.drawLine(10,35,18,20,paint);c.drawLine(18,20,32,35,paint);c.drawLine(10,35,32,35,paint);c.drawLine(31,14,39,35,paint);c.drawLine(30,14,39,14,paint);c.drawCircle(23,5,4,paint);c.drawLine(22,12,18,20,paint);c.drawLine(22,12,29,20,paint);c.drawLine(29,20,34,18,paint);}else if(id.equals("ticket")){c.drawRect(5,10,43,37,paint);c.drawLine(28,12,28,35,paint);}else if(id.equals("hourglass")){c.drawLine(9,3,39,3,paint);c.drawLine(9,45,39,45,paint);Path p=new Path();p.moveTo(12,4);p.quadTo(10,18,24,24);p.quadTo(38,30,36,44);p.lineTo(12,44);p.quadTo(10,30,24,24);p.quadTo(38,18,36,4);c.drawPath(p,paint);}else if(id.equals("shield")){Path p=new Path();p.moveTo(24,3);p.lineTo(42,11);p.lineTo(40,32);p.lineTo(24,45);p.lineTo(8,32);p.lineTo(6,11);p.close();c.drawPath(p,paint);c.drawLine(15,24,22,31,paint);c.drawLine(22,31,34,17,paint);}else if(id.equals("arrowDown")||id.equals("arrowUp")){float dir=id.equals("arrowDown")?1F:-1F;c.drawLine(24,24-13*dir,24,24+13*dir,paint);c.drawLine(14,24+3*dir,24,24+13*dir,paint);c.drawLine(34,24+3*dir,24,24+13*dir,paint);}else if(id.equals("plane")){Path p=new Path();p.moveTo(3,19);p.lineTo(45,3);p.lineTo(28,45);p.lineTo(21,28);p.close();paint.setStyle(Paint.Style.FILL);c.drawPath(p,paint);}else if(id.equals("bell")){Path p=new Path();p.moveTo(7,35);p.quadTo(14,27,14,16);p.quadTo(14,4,24,4);p.quadTo(34,4,34,16);p.quadTo(34,27,41,35);p.close();c.drawPath(p,paint);c.drawArc(18,34,30,46,0,180,false,paint);}else if(id.equals("percent")){c.drawCircle(12,12,6,paint);c.drawCircle(36,36,6,paint);c.drawLine(8,41,40,6,paint);}paint.setStyle(Paint.Style.FILL);c.restore();}
    /**
     * bitmapFit() scales by the smaller of the two ratios to keep the aspect ratio, then centres
     * the result. A 400x800 bitmap in a 324x392 box uses k = min(0.81, 0.49) = 0.49, giving
     * 196x392 placed 64 units in from the left.
     */
    private void bitmap(Canvas c,Bitmap b,float x,float y,float w,float h){if(b==null)return;paint.setShader(null);paint.setColor(0xFFFFFFFF);paint.setFilterBitmap(true);c.drawBitmap(b,null,new RectF(x,y,x+w,y+h),paint);}private void bitmapFit(Canvas c,Bitmap b,float x,float y,float w,float h){if(b==null||b.getWidth()<=0||b.getHeight()<=0)return;float k=Math.min(w/b.getWidth(),h/b.getHeight());float dw=b.getWidth()*k,dh=b.getHeight()*k;bitmap(c,b,x+(w-dw)/2,y+(h-dh)/2,dw,dh);}
    /**
     * check() draws a 4-unit white ring around a coloured disc, then a white tick when tick is
     * true or a cross otherwise, with stroke widths proportional to r. clock() draws a white face
     * ring and two hands on a coloured disc.
     */
    private void check(Canvas c,float cx,float cy,float r,int col,boolean tick){circle(c,cx,cy,r,0xFFFFFFFF);circle(c,cx,cy,r-4,col);if(tick){line(c,cx-r*.42F,cy,cx-r*.08F,cy+r*.30F,0xFFFFFFFF,r*.16F);line(c,cx-r*.08F,cy+r*.30F,cx+r*.46F,cy-r*.34F,0xFFFFFFFF,r*.16F);}else{line(c,cx-r*.30F,cy-r*.30F,cx+r*.30F,cy+r*.30F,0xFFFFFFFF,r*.16F);line(c,cx+r*.30F,cy-r*.30F,cx-r*.30F,cy+r*.30F,0xFFFFFFFF,r*.16F);}}private void clock(Canvas c,float cx,float cy,float r,int col){circle(c,cx,cy,r,col);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3);paint.setColor(0xFFFFFFFF);c.drawCircle(cx,cy,r*.65F,paint);line(c,cx,cy,cx,cy-r*.4F,0xFFFFFFFF,3);line(c,cx,cy,cx+r*.3F,cy+r*.2F,0xFFFFFFFF,3);paint.setStyle(Paint.Style.FILL);}
    /**
     * qrisIcon works on a 48-unit grid: framed squares at top-left, top-right (i == 1) and
     * bottom-left (i == 2), plus five small bars in the lower-right quarter. photoIcon draws a
     * frame 0.77 as tall as it is wide, with a sun dot and a mountain line.
     */
    private void qrisIcon(Canvas c,float x,float y,float s,int col){c.save();c.translate(x,y);float k=s/48F;c.scale(k,k);for(int i=0;i<3;i++){float px=i==1?28:2,py=i==2?28:2;outline(c,px,py,16,16,1,col,3);box(c,px+5,py+5,6,6,0,col);}for(int i=0;i<5;i++)box(c,24+(i%3)*7,25+(i/3)*10,4,7,0,col);c.restore();}private void photoIcon(Canvas c,float x,float y,float s,int col){outline(c,x,y,s,s*.77F,5,col,4);circle(c,x+s*.70F,y+s*.23F,s*.09F,col);line(c,x+5,y+s*.6F,x+s*.36F,y+s*.33F,col,4);line(c,x+s*.36F,y+s*.33F,x+s*.73F,y+s*.68F,col,4);}
    /**
     * title() puts a 38-unit icon left of a bold blue heading whose baseline is y. button() draws
     * a 655x70 card at x 18, either gradient-filled or outlined. Icon and label are centred as one
     * group: ix = 18 + (655 - labelWidth - 58)/2, with the label starting 59 units after ix.
     * "back", "home", "photo" and "qris" are drawn here; other icon names go to icon().
     */
    private void title(Canvas c,String label,String iconName,float y){icon(c,iconName,32,y-29,38,BLUE);text(c,label,87,y,29,BLUE,true,570);}private void button(Canvas c,String label,String ic,float y,boolean fill){card(c,18,y,655,70,23,0xFFFFFFFF);if(fill){paint.setShader(new LinearGradient(18,y,673,y+70,0xFF001BFF,0xFF0800C8,Shader.TileMode.CLAMP));c.drawRoundRect(18,y,673,y+70,23,23,paint);paint.setShader(null);}else outline(c,18,y,655,70,23,BLUE,3);int col=fill?0xFFFFFFFF:BLUE;paint.setTypeface(bold);paint.setTextSize(31);float tw=paint.measureText(label);float ix=18+(673-18-tw-58)/2;if(ic.equals("back"))arrow(c,ix+15,y+35,true,col);else if(ic.equals("home")){Path p=new Path();p.moveTo(ix,y+34);p.lineTo(ix+24,y+10);p.lineTo(ix+48,y+34);p.moveTo(ix+8,y+29);p.lineTo(ix+8,y+59);p.lineTo(ix+40,y+59);p.lineTo(ix+40,y+29);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4);paint.setColor(col);c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);}else if(ic.equals("photo"))photoIcon(c,ix,y+17,38,col); else if(ic.equals("qris"))qrisIcon(c,ix,y+14,41,col); else icon(c,ic,ix,y+16,42,col);text(c,label,ix+59,y+46,31,col,true,600-ix);}
    /**
     * Paints, in order, the logo, the back button, the blue wave, the yellow ribbon and the header
     * icon, then the title pair chosen from flow.screen. Titles longer than 23 characters start at
     * size 34 instead of 37 before fitText shrinks them into 414 units. The right-hand art is a
     * tilted phone for select and payment, a tick for success, and otherwise a tilted clipboard
     * with a cross for rejected or a clock. A rounded band at y 195 closes the header.
     */
    private void header(Canvas c){box(c,0,0,691,116,0,0xFFF8FBFF);img(c,"satset_driver_logo",218,9,248,65);card(c,26,16,63,56,16,0xFFFFFFFF);arrow(c,51,44,true,BLUE);Path wave=new Path();wave.moveTo(0,81);wave.cubicTo(170,49,249,95,346,85);wave.cubicTo(500,57,528,35,691,76);wave.lineTo(691,213);wave.lineTo(0,213);wave.close();paint.setShader(new LinearGradient(0,120,620,220,0xFF0035FF,0xFF02B6ED,Shader.TileMode.CLAMP));c.drawPath(wave,paint);paint.setShader(null);Path ribbon=new Path();ribbon.moveTo(169,75);ribbon.cubicTo(369,112,478,19,691,75);ribbon.lineTo(691,82);ribbon.cubicTo(470,34,362,123,169,75);paint.setColor(0xFFFFDB00);c.drawPath(ribbon,paint);img(c,"wallet_header_icon",28,96,81,83);String head=flow.screen,sub;switch(head){case "select":head="Isi Saldo Dompet";sub="Tambah saldo Dompet SatSet Anda";break;case "payment":head="Isi Saldo Dompet";sub="Pembayaran Manual via QRIS";break;case "history":head="Riwayat Transaksi Dompet";sub="Semua aktivitas saldo Anda";break;case "pending":head="Menunggu Verifikasi";sub="Konfirmasi Pengisian Saldo";break;case "success":head="Pengisian Saldo Berhasil";sub="Saldo telah ditambahkan ke Dompet SatSet";break;case "rejected":head="Verifikasi Pembayaran";sub="Hasil Pengisian Saldo Dompet SatSet";break;case "detail":head="Detail Transaksi Dompet";sub="Informasi lengkap transaksi Anda";break;default:head="Isi Saldo Dompet";sub="Tambah saldo Dompet SatSet Anda";}fitText(c,head,122,133,head.length()>23?34:37,0xFFFFFFFF,true,414);text(c,sub,122,168,22,0xFFFFFFFF,false,425);if(flow.screen.equals("success")){check(c,607,125,49,0xFF00A314,true);}else if(flow.screen.equals("select")||flow.screen.equals("payment")){c.save();c.rotate(6,587,126);box(c,545,60,76,132,12,0xFF0800A9);box(c,552,69,62,114,6,0xFFFFFFFF);box(c,568,69,31,6,4,0xFF0800A9);qrisIcon(c,560,98,46,BLUE);c.restore();if(flow.screen.equals("select"))check(c,608,165,24,0xFF00AF19,true);}else{c.save();c.rotate(8,593,124);box(c,548,71,84,110,9,0xFF001BD0);box(c,555,80,70,94,6,0xFFFFFFFF);box(c,565,65,52,20,5,0xFFFFCF00);for(int i=0;i<3;i++)line(c,565,108+i*18,605,108+i*18,0xFF005CE0,5);c.restore();if(flow.screen.equals("rejected"))check(c,626,153,31,RED,false);else clock(c,626,156,30,0xFFFFCF00);}box(c,0,195,691,61,39,0xFFF9FBFF);}
    /**
     * The label font starts at 22 and shrinks in proportion to fit w minus 28 of padding, minus
     * another 28 when the tick is shown. For w = 220 with the tick, the text gets 164 units. The
     * baseline is shifted by half of ascent plus descent so the text is vertically centred on y +
     * 21, and the tick and text are centred together.
     */
    private void accountBadge(Canvas c,String label,boolean verified,float x,float y,float w,int col,int bg){box(c,x,y,w,42,21,bg);paint.setTypeface(bold);paint.setTextScaleX(1F);paint.setTextSize(22);float icon=verified?20:0,max=w-28-(verified?icon+8:0),measure=paint.measureText(label);if(measure>max)paint.setTextSize(22*max/measure);float textWidth=paint.measureText(label),total=textWidth+(verified?icon+8:0),startX=x+(w-total)/2,baseline=y+21,textY=baseline-(paint.getFontMetrics().ascent+paint.getFontMetrics().descent)/2;if(verified){line(c,startX+2,baseline,startX+8,baseline+6,col,3);line(c,startX+8,baseline+6,startX+18,baseline-6,col,3);startX+=icon+8;}text(c,label,startX,textY,paint.getTextSize(),col,true,0);}
    /**
     * Verified status comes from the "verified" flag in the driver_wallet_v1 preferences and
     * defaults to false. The preset cells use the same grid as rebuild(); the chosen cell gets a
     * gold outline and a tick. The custom-amount card is outlined and shows the amount beneath it
     * whenever flow.amount is not one of the seven fixed values.
     */
    private void selection(Canvas c){boolean approved=flow.host.runtime.prefs("driver_wallet_v1").getBoolean("verified",false); card(c,15,206,663,155,24,0xFFFFFFFF);paint.setShader(new LinearGradient(15,220,670,350,0xFF030091,0xFF0052F2,Shader.TileMode.CLAMP));c.drawRoundRect(15,206,678,361,24,24,paint);paint.setShader(null);text(c,"Saldo Driver",51,260,31,0xFFFFFFFF,true,265);icon(c,"eye",234,232,39,0xFFFFFFFF);text(c,flow.balanceLabel(),50,320,56,0xFFFFFFFF,true,550);accountBadge(c,approved?"Akun Terverifikasi":"Status Belum Tersedia",approved,431,231,220,GREEN,0xFFE4FFD8);Path gold=new Path();gold.moveTo(373,360);gold.cubicTo(536,321,527,292,678,342);gold.cubicTo(534,308,541,342,373,360);paint.setColor(0xFFFFD500);c.drawPath(gold,paint);title(c,"Pilih Nominal Isi Saldo","wallet",416);long[] amounts={10000,20000,50000,100000,200000,500000};for(int i=0;i<6;i++){float x=24+(i%3)*220,yy=459+(i/3)*110;boolean chosen=flow.amount==amounts[i];card(c,x,yy,207,96,21,chosen?0xFFFFF4CB:0xFFF6F9FF);outline(c,x,yy,207,96,21,chosen?0xFFFFBF00:0xFFFFFFFF,chosen?4:3);center(c,StoryboardData.money(amounts[i]),x+103,yy+59,32,NAVY,true);if(chosen)check(c,x+187,yy+8,21,0xFFFFA000,true);}card(c,18,689,250,86,21,0xFFF8FAFF);center(c,"Rp1.000.000",143,745,30,NAVY,true);if(flow.amount==1000000)outline(c,18,689,250,86,21,0xFFFFBF00,4);card(c,281,689,392,86,21,0xFFF8FAFF);icon(c,"clipboard",365,713,38,BLUE);text(c,"Nominal Lainnya",424,743,29,NAVY,true,237);if(!Arrays.asList(10000L,20000L,50000L,100000L,200000L,500000L,1000000L).contains(flow.amount)){outline(c,281,689,392,86,21,0xFFFFBF00,4);center(c,StoryboardData.money(flow.amount),475,768,18,BLUE,true);}
        // The payment-method card shows its single option as always selected, with a filled radio
        // dot.
        card(c,16,797,660,228,24,0xFFFFFFFF);title(c,"Metode Pembayaran","wallet",847);outline(c,27,872,637,138,17,0xFFFFD000,3);box(c,46,889,101,101,18,0xFF0077FF);center(c,"QRIS",96,950,30,0xFFFFFFFF,true);text(c,"QRIS",176,921,35,NAVY,true,400);paragraph(c,"Pembayaran praktis, aman, dan instan dari semua aplikasi pembayaran.",176,952,390,24,NAVY,29,2);outline(c,605,920,34,34,18,BLUE,4);circle(c,622,937,11,BLUE);
        // Notice panel with an info circle and up to four wrapped lines of bullet text.
        box(c,15,1053,662,156,22,0xFFEAF0FC);circle(c,66,1108,20,BLUE);text(c,"i",62,1120,31,0xFFFFFFFF,true,0);paragraph(c,"•  Pembayaran hanya melalui QRIS.\n•  Saldo otomatis masuk ke Dompet SatSet setelah pembayaran berhasil diverifikasi.\n•  Pastikan nominal dan akun Anda sudah benar.",116,1087,535,24,NAVY,31,4);
        // Drawn at the same y as the continue target in rebuild().
        button(c,"Lanjutkan Pembayaran QRIS","qris",1257,true);}
    private void payment(Canvas c){
        // Top of the driver profile card, just below the header band.
        float top=206;
        SharedPreferences p=flow.host.runtime.prefs("driver_profile_v1");
        // Profile data is shown only when the stored profile belongs to the flow's owner;
        // otherwise the fields fall back to a dash.
        boolean signedIn=flow.owner.equals(p.getString("owner",""));
        JSONObject profile=new JSONObject();
        // A missing or unparsable raw profile leaves the empty object, so the phone lookup below
        // yields a dash.
        try{profile=new JSONObject(signedIn?p.getString("raw","{}"):"{}");}catch(Exception ignored){}
        // The avatar bitmap is clipped to the 62-radius circle; without one, a shield icon is
        // drawn instead. The phone tries "phone", then "phoneNumber", then a dash. Row icons sit
        // 43 units apart, with dividers under the first two rows.
        card(c,14,top,663,156,24,0xFFEFF3FD); float avatarY=284;circle(c,110,avatarY,62,0xFFDCEAFB); if(flow.avatar!=null){c.save();Path clip=new Path();clip.addCircle(110,avatarY,62,Path.Direction.CW);c.clipPath(clip);bitmap(c,flow.avatar,48,avatarY-62,124,124);c.restore();}else icon(c,"shield",81,avatarY-33,58,0xFF0064CC); text(c,"Nama Driver",253,247,22,NAVY,true,160);text(c,signedIn?p.getString("name","—"):"—",417,247,25,NAVY,true,236); text(c,"ID Driver",253,290,22,NAVY,true,160);text(c,signedIn?driverIdentityValue(p):"—",417,290,24,NAVY,true,235); text(c,"No. HP",253,332,22,NAVY,true,160);text(c,profile.optString("phone",profile.optString("phoneNumber","—")),417,332,24,NAVY,true,235); for(int i=0;i<3;i++){float y=229+i*43;icon(c,i==0?"shield":i==1?"clipboard":"bell",213,y,26,BLUE);if(i<2)line(c,252,y+33,651,y+33,0xFFDFE6F2,1);}
        // The amount card shows flow.amount formatted by StoryboardData.money next to the fixed
        // method label.
        card(c,14,373,663,152,24,0xFFF9FBFF);title(c,"Detail Pengisian Saldo","wallet",405);box(c,29,424,309,88,18,0xFFEDF2FC);text(c,"Nominal Top Up",85,453,21,NAVY,false,250);text(c,StoryboardData.money(flow.amount),85,497,42,NAVY,true,253);box(c,353,424,310,88,18,0xFFEDF2FC);qrisIcon(c,380,447,43,BLUE);text(c,"Metode Pembayaran",450,454,20,NAVY,false,206);text(c,"QRIS (Manual)",450,490,26,NAVY,true,205);
        // The code box at 31,589 matches the enlarge target. The bitmap is fitted inside 12-unit
        // margins; without it, a placeholder reads loading while busy and unavailable otherwise.
        // The steps use fixed baselines from yy: the first step may wrap to four lines, the rest
        // to two, and step four includes the current amount.
        card(c,14,535,663,530,23,0xFFF8FBFF);qrisIcon(c,29,544,33,BLUE);text(c,"QRIS Pembayaran SatSet",72,565,26,BLUE,true,580);card(c,31,589,350,417,20,0xFFFFFFFF);if(flow.qris!=null)bitmapFit(c,flow.qris,44,601,324,392);else{qrisIcon(c,165,729,85,0xFFA7B7D5);center(c,flow.busy?"Memuat QRIS…":"QRIS belum tersedia",206,848,23,NAVY,true);center(c,"Muat ulang setelah diaktifkan",206,880,18,0xFF596984,false);}        box(c,413,589,224,35,18,0xFFFFDD00);center(c,"Langkah Pembayaran:",525,613,19,NAVY,true);String[] txt={"Buka aplikasi pembayaran: OVO, DANA, GoPay, ShopeePay atau mobile banking.","Pilih menu Scan / Bayar QRIS.","Scan QRIS di samping.","Bayar sesuai nominal:\n"+StoryboardData.money(flow.amount),"Simpan bukti pembayaran.","Unggah bukti lalu kirim konfirmasi."};float[] yy={650,748,805,855,921,969};for(int i=0;i<6;i++){circle(c,429,yy[i]-1,16,BLUE);center(c,""+(i+1),429,yy[i]+7,21,0xFFFFFFFF,true);paragraph(c,txt[i],459,yy[i]-1,201,18,NAVY,22,i==0?4:2);}box(c,65,1017,220,34,18,BLUE);icon(c,"arrowDown",90,1021,25,0xFFFFFFFF);text(c,"Download QRIS",128,1041,20,0xFFFFFFFF,true,161);box(c,300,1017,50,34,18,0xFFE2EDFF);text(c,"↗",312,1042,27,BLUE,true,0);
        // The proof area shows the picked bitmap with a ready message, or an add-photo prompt when
        // flow.proof is null. The whole 635x108 box is the upload target.
        photoIcon(c,30,1076,32,BLUE);text(c,"Upload Bukti Pembayaran",73,1096,26,BLUE,true,550);text(c,"*",349,1096,28,RED,true,0);box(c,30,1112,635,108,19,0xFFF0F4FF);outline(c,30,1112,635,108,19,0xFFC3CCE3,1);if(flow.proof!=null){bitmap(c,flow.proof,47,1120,104,92);text(c,"Bukti siap diunggah",175,1160,24,GREEN,true,470);text(c,"Ketuk untuk mengganti foto",175,1190,20,NAVY,false,470);}else{photoIcon(c,326,1123,42,BLUE);center(c,"Tambah Foto Bukti Transfer",346,1187,24,BLUE,true);center(c,"Format: JPG / PNG | Maks. 5 MB",346,1210,18,NAVY,false);}
        // The submit button label switches to the sending text while flow.busy is set.
        box(c,14,1237,663,105,22,0xFFFFF8DF);circle(c,48,1268,19,0xFFFFC900);center(c,"i",48,1279,30,0xFFFFFFFF,true);text(c,"Catatan Penting:",85,1266,23,NAVY,true,560);paragraph(c,"• Pastikan nominal, penerima, dan bukti pembayaran sudah benar.\n• Setelah dikirim, pembayaran akan diverifikasi oleh admin.\n• Saldo ditambahkan setelah verifikasi berhasil.",85,1290,568,17,NAVY,22,3);button(c,flow.busy?"Mengirim Konfirmasi…":"Kirim Konfirmasi Pembayaran","plane",1352,true);}
    /**
     * driverIdentityValue keeps only the value after the label prefix. With six set,
     * transactionCard draws seven rows 39 apart in a 340-tall card, with a status badge in the
     * last row. Otherwise it draws four rows 43 apart in 267, and the time label and field depend
     * on the screen. Values come from flow.selected. moneyField formats only numeric values, so a
     * string "5000" shows as a dash.
     */
    private String driverIdentityValue(SharedPreferences p){return DriverIdentity.label(p).replace("Driver ID : ","");}private void transactionCard(Canvas c,float y,String title,boolean six){card(c,18,y,655,six?340:267,22,0xFFFFFFFF);title(c,title,"clipboard",y+42);line(c,91,y+58,652,y+58,0xFFDCE3EF,1);JSONObject t=flow.selected;String[] labels=six?new String[]{"ID Transaksi","Metode Pembayaran","Tanggal & Waktu","Saldo Sebelum","Nominal Pengisian","Saldo Sesudah","Status"}:new String[]{"Nominal Top Up","Metode Pembayaran",flow.screen.equals("success")?"Waktu Disetujui":flow.screen.equals("rejected")?"Waktu Pengajuan":"Waktu Konfirmasi","ID Transaksi"};String[] ids=six?new String[]{"clipboard","qris","calendar","wallet","topup","wallet","shield"}:new String[]{"wallet","qris","calendar","clipboard"};for(int i=0;i<labels.length;i++){float rowY=y+96+i*(six?39:43);if(ids[i].equals("qris"))qrisIcon(c,50,rowY-23,30,BLUE);else icon(c,ids[i],49,rowY-24,32,BLUE);text(c,labels[i],111,rowY,22,NAVY,false,268);String value=six?new String[]{t.optString("id","—"),WalletFlowData.isTopup(t)?"QRIS (Manual)":t.optString("method","—"),WalletFlowData.date(WalletFlowData.time(t)),moneyField(t,"balanceBefore"),(t.optLong("amount")<0?"− ":"+ ")+StoryboardData.money(Math.abs(t.optLong("amount"))),moneyField(t,"balanceAfter"),WalletFlowData.status(t)}[i]:new String[]{StoryboardData.money(Math.abs(t.optLong("amount"))),"QRIS (Manual)",WalletFlowData.date(t.optLong(flow.screen.equals("success")?"approvedAt":"createdAt")),t.optString("id","—")}[i];if(six&&i==6)statusBadge(c,t,480,rowY-28,170);else right(c,value,six&&i==0?610:651,rowY,i==0&&!six?30:22,i==0&&!six?BLUE:six&&i==4?GREEN:NAVY,true,six?299:330);if(i<labels.length-1)line(c,95,rowY+12,651,rowY+12,0xFFE2E8F2,1);}}private String moneyField(JSONObject t,String key){return t.opt(key) instanceof Number?StoryboardData.money(t.optLong(key)):"—";}
    /**
     * The support banner centres its icon on the banner height. The contact number comes from the
     * "supportDisplay" key of flow.config, with a fixed fallback.
     */
    private void support(Canvas c,float y,float h){box(c,16,y,659,h,22,0xFFE1FADD);float centerY=y+h/2;circle(c,104,centerY,35,0xFF00B322);paint.setStyle(Paint.Style.STROKE);paint.setColor(0xFFFFFFFF);paint.setStrokeWidth(4);c.drawCircle(104,centerY,27,paint);Path tail=new Path();tail.moveTo(84,17+centerY);tail.lineTo(78,34+centerY);tail.lineTo(97,26+centerY);c.drawPath(tail,paint);Path handset=new Path();handset.moveTo(94,centerY-15);handset.cubicTo(80,centerY-9,111,centerY+28,120,centerY+10);handset.lineTo(111,centerY+4);handset.lineTo(107,centerY+10);handset.quadTo(95,centerY+4,96,centerY-4);handset.lineTo(101,centerY-8);handset.close();paint.setStyle(Paint.Style.FILL);c.drawPath(handset,paint);line(c,179,y+10,179,y+h-10,GREEN,2);center(c,"Butuh bantuan atau informasi lebih lanjut?",435,y+29,21,NAVY,true);center(c,"Hubungi kami via WhatsApp:",435,y+54,21,NAVY,true);box(c,257,y+h-43,364,36,20,0xFF00AE11);center(c,flow.config.optString("supportDisplay","080000000000"),440,y+h-15,31,0xFFFFFFFF,true);}
    /**
     * Blue panel with an outlined "i", a heading, and up to four wrapped body lines starting 57
     * units below y.
     */
    private void info(Canvas c,float y,float h,String body){box(c,17,y,658,h,22,0xFFE7EEFC);outline(c,34,y+14,42,42,23,BLUE,3);center(c,"i",55,y+47,33,BLUE,true);text(c,"Informasi:",96,y+30,25,BLUE,true,550);paragraph(c,body,96,y+57,551,20,NAVY,24,4);}
    /**
     * The progress bar is a grey track from 126 to 565 with a yellow part from the middle step to
     * 459: the first step is ticked green, the middle is a clock, the last is grey. The submission
     * date comes from createdAt, and the thumbnail shows flow.remoteProof once loaded. height is
     * set to 1465 here, the same value rebuild() uses for this screen.
     */
    private void pending(Canvas c){float labelTextY=581,firstStepX=131;box(c,16,210,659,215,31,0xFFFFF2C8);img(c,"flow_hourglass",126,229,75,84);text(c,"Pembayaran Anda",239,260,36,NAVY,true,410);text(c,"Sedang Diverifikasi",239,301,35,NAVY,true,410);center(c,"Bukti pembayaran telah kami terima dan sedang",346,343,24,NAVY,false);center(c,"diperiksa oleh Admin SatSet. Silakan tunggu",346,371,24,NAVY,false);center(c,"hingga proses verifikasi selesai.",346,399,24,NAVY,false);box(c,26,469,639,142,21,0xFFF0F3FD);line(c,126,478,565,478,0xFFCBD6EA,10);line(c,347,478,459,478,0xFFFFD900,10);check(c,firstStepX,474,27,0xFF20A523,true);clock(c,347,472,34,0xFFFFCF00);check(c,561,474,27,0xFFA8B4C5,true);center(c,"Konfirmasi",firstStepX,527,22,NAVY,true);center(c,"Dikirim",firstStepX,551,22,NAVY,true);center(c,"Menunggu",347,527,22,NAVY,true);center(c,"Verifikasi",347,551,22,NAVY,true);center(c,"Saldo",561,527,22,0xFF666772,true);center(c,"Ditambahkan",561,551,22,0xFF666772,true);center(c,WalletFlowData.date(flow.selected.optLong("createdAt")),firstStepX,labelTextY,17,NAVY,false);center(c,"—",561,labelTextY,23,NAVY,true);box(c,275,558,143,8,4,0xFFFFDA00);transactionCard(c,630,"Detail Transaksi",false); card(c,18,919,655,234,24,0xFFFFFFFF);photoIcon(c,46,931,37,BLUE);text(c,"Bukti Pembayaran",96,953,31,BLUE,true,550);line(c,93,973,651,973,0xFFDFE5F0,1);card(c,69,985,236,154,18,0xFFFFFFFF);if(flow.remoteProof!=null)bitmap(c,flow.remoteProof,77,993,220,138);else center(c,"Bukti tersimpan",186,1070,22,GREEN,true);check(c,362,1010,19,GREEN,true);paragraph(c,"Bukti pembayaran sudah diunggah",394,1009,240,24,NAVY,28,2);outline(c,345,1081,282,49,24,BLUE,3);icon(c,"eye",405,1087,33,BLUE);text(c,"Lihat Bukti",455,1115,25,BLUE,true,166);info(c,1165,104,"• Verifikasi dilakukan maksimal 1 × 24 jam.\n• Anda menerima notifikasi setelah saldo ditambahkan.\n• Pastikan data dan bukti pembayaran sudah benar.");support(c,1281,95);button(c,"Kembali ke Dompet","back",1394,false);height=1465;}
    /**
     * The amount is the absolute value of the selected transaction; the new balance goes through
     * moneyField, so a missing balanceAfter shows a dash. Buttons at 1225 and 1311 match the
     * targets in rebuild().
     */
    private void success(Canvas c){float y=204;card(c,16,y,659,530,30,0xFFFAFCFF);img(c,"flow_success",209,211,270,179);center(c,"Saldo Berhasil Ditambahkan",346,436,40,NAVY,true);box(c,130,462,431,100,26,0xFFDFF9CC);center(c,StoryboardData.money(Math.abs(flow.selected.optLong("amount"))),346,535,63,0xFF006800,true);center(c,"Saldo terbaru Anda:",346,604,27,NAVY,false);box(c,58,619,574,103,25,0xFF002BE0);img(c,"wallet_header_icon",138,635,75,75);text(c,moneyField(flow.selected,"balanceAfter"),241,686,58,0xFFFFFFFF,true,383);transactionCard(c,753,"Detail Transaksi",false);box(c,18,1050,655,147,29,0xFFE2FADF);check(c,160,1124,46,0xFF00AA0A,true);text(c,"Terima kasih!",251,1106,40,0xFF075513,true,400);center(c,"Saldo Anda sudah dapat digunakan",428,1144,24,NAVY,false);center(c,"untuk menerima orderan di SatSet.",428,1175,24,NAVY,false);button(c,"Kembali ke Dompet","wallet",1225,true);button(c,"Kembali ke Beranda","home",1311,false);}
    /**
     * The rejection reason falls back to a reload hint when missing. In statusBadge, approved is
     * green with a tick, rejected is red with a cross, and any other status is amber. Only
     * "pending" gets a clock and a starting font of 15; any other unmatched status gets a cross.
     * The label is fitted into w - 42. history() then draws the balance card, the filter chips
     * (the active one filled blue) and the date range once flow.start is non-zero.
     */
    private void rejected(Canvas c){card(c,16,204,659,510,30,0xFFFAFCFF);img(c,"flow_rejected",182,206,331,181);center(c,"Pembayaran",275,439,50,NAVY,true);text(c,"Ditolak",418,439,50,0xFFA00000,true,250);box(c,42,463,606,91,22,0xFFFFE1E3);center(c,"Maaf, pembayaran Anda tidak dapat",346,500,28,0xFFA00000,true);center(c,"kami verifikasi.",346,533,28,0xFFA00000,true);circle(c,83,597,24,RED);center(c,"!",83,610,39,0xFFFFFFFF,true);text(c,"Alasan Penolakan:",126,602,30,NAVY,true,500);box(c,42,610,606,88,18,0xFFFFE9EB);outline(c,42,610,606,88,18,0xFFF3B9BF,2);paragraph(c,flow.selected.optString("rejectionReason","Alasan belum tersedia. Muat ulang transaksi."),94,649,507,24,NAVY,29,2);transactionCard(c,724,"Detail Pengisian Saldo",false);info(c,988,102,"Silakan periksa kembali bukti pembayaran Anda, kemudian unggah ulang dengan bukti yang jelas dan sesuai nominal.");button(c,"Unggah Ulang Bukti Pembayaran","photo",1105,true);button(c,"Kembali ke Dompet","wallet",1186,false);support(c,1270,124);}private void statusBadge(Canvas c,JSONObject t,float x,float y,float w){String s=t.optString("status");int color=s.equals("approved")?GREEN:s.equals("rejected")?RED:0xFFB47D00;box(c,x,y,w,35,18,s.equals("approved")?0xFFDBF9D0:s.equals("rejected")?0xFFFFE3E5:0xFFFFE991);outline(c,x,y,w,35,18,color,1); if(s.equals("pending"))clock(c,x+20,y+17,12,0xFFFFC400);else check(c,x+20,y+17,12,color,s.equals("approved"));fitText(c,WalletFlowData.status(t),x+39,y+24,s.equals("pending")?15:20,color,true,w-42);}private void history(Canvas c){card(c,16,204,659,127,26,0xFFF5F8FF);img(c,"flow_wallet",58,209,134,104);line(c,209,214,209,309,0xFF81BDAD,2);text(c,"Saldo Saat Ini",237,235,28,NAVY,true,340);box(c,236,244,286,65,18,0xFFE1FBDC);text(c,flow.balanceLabel(),249,294,43,0xFF005E13,true,280);text(c,"⟳",588,262,49,BLUE,true,0);center(c,"Perbarui",614,295,21,NAVY,false);String[] filters={"Semua","Isi Saldo","Pemasukan","Pengeluaran"};for(int i=0;i<4;i++){boolean active=filters[i].equals(flow.filter);card(c,20+i*165,355,158,55,22,active?0xFF0054FF:0xFFFAFCFF);center(c,filters[i],99+i*165,390,23,active?0xFFFFFFFF:NAVY,true);}card(c,20,425,651,56,19,0xFFF6F8FF);icon(c,"calendar",45,438,33,BLUE);text(c,flow.start==0?"Pilih Rentang Tanggal":StoryboardData.day(flow.start)+" – "+StoryboardData.day(flow.end),94,460,22,NAVY,false,530);arrow(c,638,451,false,BLUE);long today=StoryboardData.startOfDay(System.currentTimeMillis());
    // An empty list shows loading text while busy, or an error hint when flow.error is non-empty.
    // Each new day gets a 34-tall header labelled today, yesterday (today minus 86,400,000 ms) or
    // the date, followed by 96-unit rows. An amount of zero or more counts as income, with a green
    // plus sign. Pending badges are wider, 157 against 128, and start further left.
    float bottom;if(rows.isEmpty()){card(c,18,502,655,610,24,0xFFFFFFFF);center(c,flow.busy?"Memuat transaksi…":"Belum ada transaksi",346,730,28,NAVY,true);paragraph(c,flow.error.isEmpty()?"Transaksi akun Anda akan muncul di sini.":"Data transaksi belum dapat diperbarui. Ketuk Perbarui untuk mencoba lagi.",92,778,510,23,0xFF596984,31,3);bottom=1120;}else{card(c,18,497,655,Math.max(300,rows.size()*96+70),24,0xFFFFFFFF);float yy=497;long lastDay=-1;for(JSONObject r:rows){long day=StoryboardData.startOfDay(WalletFlowData.time(r));if(day!=lastDay){box(c,18,yy,655,34,18,0xFFE4EBFB);text(c,day==today?"Hari Ini":day==today-86400000L?"Kemarin":StoryboardData.day(WalletFlowData.time(r)),37,yy+25,23,0xFF004288,true,590);yy+=35;lastDay=day;}boolean in=r.optLong("amount")>=0;circle(c,64,yy+44,37,in?0xFFDEF9DA:0xFFFFDDE0);img(c,in?"flow_income":"flow_expense",27,yy+6,74,74);text(c,WalletFlowData.title(r),114,yy+29,23,NAVY,true,357);text(c,r.optString("id"),114,yy+52,18,NAVY,false,353);text(c,WalletFlowData.date(WalletFlowData.time(r)),114,yy+73,18,NAVY,false,350);right(c,(in?"+ ":"− ")+StoryboardData.money(Math.abs(r.optLong("amount"))),622,yy+32,29,in?GREEN:RED,true,245);statusBadge(c,r,r.optString("status").equals("pending")?470:498,yy+45,r.optString("status").equals("pending")?157:128);arrow(c,653,yy+43,false,BLUE);line(c,108,yy+89,653,yy+89,0xFFE2E7F1,1);yy+=96;}bottom=yy;}
        // The legend sits 14 units below the list but never above y 1130, with one sample badge
        // per status. The back button uses height - 84, matching its target from rebuild().
        float y=Math.max(1130,bottom+14);box(c,17,y,658,189,24,0xFFE6EDFC);outline(c,32,y+10,41,41,22,BLUE,3);center(c,"i",53,y+43,31,BLUE,true);text(c,"Keterangan Status:",86,y+34,27,NAVY,true,550);String[] statuses={"approved","pending","rejected"};String[] descriptions={"Transaksi selesai dan saldo sudah diperbarui.","Bukti pembayaran sedang diperiksa oleh admin.","Pembayaran tidak valid / tidak sesuai.\nSilakan unggah ulang bukti yang benar."};for(int i=0;i<3;i++){JSONObject sample=new JSONObject();try{sample.put("status",statuses[i]);}catch(Exception ignored){}statusBadge(c,sample,43,y+54+i*43,i==1?216:137);paragraph(c,": "+descriptions[i],263,y+80+i*43,390,18,NAVY,23,2);}button(c,"Kembali ke Dompet","wallet",height-84,false);}
    /**
     * The banner colour follows the status: approved green, rejected red, otherwise amber; its
     * icon is a tick unless rejected. The amount uses the banner colour and takes its sign from
     * the amount. The proof panel shows flow.remoteProof or a placeholder, and the buttons at 972
     * and 1055 match the enlarge and download targets.
     */
    private void detail(Canvas c){float top=210;String s=WalletFlowData.status(flow.selected);int color=flow.selected.optString("status").equals("approved")?GREEN:flow.selected.optString("status").equals("rejected")?RED:0xFFA57800;box(c,17,top,658,119,29,color==GREEN?0xFFDDFAD6:color==RED?0xFFFFE1E3:0xFFFFF0BD);check(c,170,top+60,45,color,!flow.selected.optString("status").equals("rejected"));text(c,"Transaksi "+s,236,top+48,35,NAVY,true,420);text(c,flow.selected.optString("status").equals("approved")?"Saldo Anda telah diperbarui.":"Periksa hasil verifikasi transaksi.",236,top+89,24,NAVY,false,420);card(c,27,345,636,132,27,0xFFFFFFFF);img(c,"flow_income",101,357,109,104);text(c,WalletFlowData.title(flow.selected),228,382,31,NAVY,true,416);text(c,(flow.selected.optLong("amount")<0?"− ":"+ ")+StoryboardData.money(Math.abs(flow.selected.optLong("amount"))),234,445,59,color,true,421);transactionCard(c,491,"Detail Transaksi",true);text(c,"▣",629,573,27,BLUE,true,0);card(c,18,849,655,372,24,0xFFFFFFFF);photoIcon(c,45,862,39,BLUE);text(c,"Bukti Pembayaran",96,888,31,BLUE,true,548);line(c,96,901,650,901,0xFFDFE5F1,1);card(c,81,914,249,289,20,0xFFFFFFFF);if(flow.remoteProof!=null)bitmap(c,flow.remoteProof,91,925,229,267);else{photoIcon(c,174,1010,61,0xFF91A5CC);center(c,"Bukti belum tersedia",205,1112,20,0xFF56698A,false);}card(c,367,972,257,64,16,0xFFFFFFFF);icon(c,"search",389,986,34,BLUE);text(c,"Lihat Lebih Besar",439,1010,23,BLUE,true,180);card(c,367,1055,257,64,16,0xFFFFFFFF);icon(c,"arrowDown",405,1070,34,BLUE);text(c,"Unduh Bukti",454,1098,24,BLUE,true,165);info(c,1237,97,"• Saldo diperbarui setelah verifikasi berhasil.\n• Simpan bukti pembayaran sebagai arsip transaksi.");button(c,"Kembali ke Riwayat","back",1353,false);}
}
