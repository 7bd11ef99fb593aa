/*
 * Runs a network item-check dialog on top of the game screen. commandAction moves the state field
 * through area choice (0), server choice (1), account entry (2), result (3) and network error (4),
 * and starts run on a new thread whenever a request is needed. run fetches requestPath from the
 * item server with an HTTP GET, splits the '|'-separated reply, fills the area names, server names
 * or result message according to state, and then calls showForm, which builds a fresh form for
 * that state. Callers must set state and requestPath before starting run, because run reads both.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Set once in startApp and shared by every form; it stays null until startApp has run.
	 */
	public static Display display;

	/**
	 * Screen对象
	 */
	private DungeonScreen screen;

	/**
	 * 命令界面
	 */
	private Form form;

	private TextField accountField;
	private ChoiceGroup areaGroup;
	private ChoiceGroup serverGroup;
	/**
	 * Result text that showForm shows in state 3.
	 */
	private String message;
	private String[] areaNames;
	private String[] serverNames;
	private String areaName;
	private String serverName;
	private String account;
	public String requestPath;
	/**
	 * resetState leaves these indexes alone, so a later list can preselect the same entry again.
	 */
	private short areaIndex;
	private short serverIndex;
	/**
	 * 0 area list, 1 server list, 2 account entry, 3 result message, 4 network error; showForm and
	 * commandAction both branch on it.
	 */
	public byte state;

	public final void startApp()
	{
		// The screen is built only on the first call, so resuming after pauseApp reuses the
		// existing screen.
		if( this.screen == null )
		{
			this.screen = new DungeonScreen( this );
			display = Display.getDisplay( this );
			display.setCurrent( this.screen );
			// Queues the screen's run method on the display's event thread.
			display.callSerially( this.screen );
		}
	}

	public final void pauseApp()
	{
		// Marks the screen hidden on pause unless screenState is 7.
		if (this.screen.screenState != 7) {
			this.screen.hidden = true;
		}
	}
	
	public final void destroyApp( boolean unconditional )
	{
		this.screen = null;
	}
	
	public final void run()
	{
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		byte[] content = null;
		String receiveContent="";
		try{
			// The application property item-server, when set, replaces the server's address.
			String server = getAppProperty("item-server");
			StringBuffer sb = new StringBuffer(server != null ? server : "http://server.example:3734");
			sb.append(requestPath);
			httpConnection = (HttpConnection)Connector.open(sb.toString());
			httpConnection.setRequestMethod(HttpConnection.GET);
			httpConnection.setRequestProperty("User-Agent","N-Gage QD");
			inputStream = httpConnection.openInputStream();
			// getLength returns -1 when the reply has no Content-Length.
			int len = (int)httpConnection.getLength();
			//根据实际读取的数据动态申请内存，长度已知时最多读取该长度
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// A known length caps the read, so the loop never reads past it; an unknown length
			// reads until the stream ends.
			int remaining = len > 0 ? len : Integer.MAX_VALUE;
			int n;
			while (remaining > 0 && (n = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
				baos.write(buffer, 0, n);
				remaining -= n;
			}
			baos.close();
			content = baos.toByteArray();
			receiveContent = new String(content, 0, content.length, "UTF-8");
		}catch (SecurityException se){
			se.printStackTrace();
			this.state = 4;
			showForm();
			return;
		}catch( Exception ex ){
			ex.printStackTrace();
			this.state= 4;
			showForm();
			return;
		}finally{
			try{
				if (inputStream != null) {
					inputStream.close();
				}
			}catch(Exception e){
			}
			try{
				if (httpConnection != null) {
					httpConnection.close();
				}
			}catch (IOException e){
			}
		}
		// Starting at -1 makes the first field begin at index 0. Each field ends at a '|', so any
		// text after the last '|' is dropped: "0|2|A|B|" yields "0", "2", "A", "B".
		int lastSeparator = -1;
		Vector replyFields = new Vector();
		try{
			// 响应内容以'|'分隔
			for(int i=0; i<receiveContent.length(); i++){
				if(receiveContent.charAt(i)=='|'){
					replyFields.addElement(receiveContent.substring(lastSeparator+1, i));
					lastSeparator = i;
				}
			}

			replyFields.trimToSize();
			switch(this.state){
				case 0:
					// Field 0 is not read, and field 1 holds a count. For areas, the name count is
					// that value minus one: "x|3|A|B|" gives the two names A and B. The range
					// check keeps every elementAt index below the field count.
					int areaCount = Integer.parseInt((String)replyFields.elementAt(1));
					if (areaCount - 1 < 0 || areaCount - 1 > replyFields.size() - 2) {
						throw new IllegalArgumentException();
					}
					this.areaNames = new String[areaCount-1];
					for(int i=0; i<this.areaNames.length; i++){
						this.areaNames[i] = (String)replyFields.elementAt(i+2);
					}
					break;
				case 1:
					// Here the count is used as is: "x|2|S1|S2|" gives S1 and S2.
					int serverCount = Integer.parseInt((String)replyFields.elementAt(1));
					if (serverCount < 0 || serverCount > replyFields.size() - 2) {
						throw new IllegalArgumentException();
					}
					this.serverNames = new String[serverCount];
					for(int i=0; i<this.serverNames.length; i++){
						this.serverNames[i] = (String)replyFields.elementAt(i+2);
					}
					break;
				case 3:
					int code = 5;
					// A reply with fewer than three fields keeps code 5 and so gets the default
					// failure text.
					if(replyFields.size()>=3) code = Integer.parseInt((String)replyFields.elementAt(1));
					switch(code){
						case 0:
							this.message = (String)replyFields.elementAt(2);
							break;
						case 4:
							this.message = "没有特别的事情发生.";
							// Codes 3 and 4 both take one off heroStats[13]; code 0 shows the
							// server's own text from field 2.
							this.screen.heroStats[13]--;
							break;
						case 3:
							this.message = " 当天物品已爆完!";
							this.screen.heroStats[13]--;
							break;
						default:
							this.message = "连接失败,稍后重试!";
					}
					break;
				default:
					break;
			}
		}catch(Exception e){
			// A reply that cannot be parsed shows this message on the result form, in any state.
			this.message = "连接失败,稍后重试!";
			// Switching to state 3 makes showForm print the message rather than build a list from
			// names that may be null.
			this.state = 3;
		}
		showForm();

	}

	public final void commandAction( Command c, Displayable d )
	{
		if(this.state == 0){
			if( c.getCommandType() == Command.OK ){
				this.areaIndex  = (short)this.areaGroup.getSelectedIndex();
				this.areaName   = this.areaGroup.getString(this.areaIndex);
				StringBuffer sb = new StringBuffer("/legendlite1/GetServerList.asp?area=");
				sb.append(encodeUrl(this.areaName));
				sb.append("&IsUTF8=111");
				this.requestPath = sb.toString();
				display.setCurrent(this.screen);
				// state changes before the thread starts, so run parses the reply as a server
				// list.
				this.state = 1;
				new Thread(this).start();
			}else if( c.getCommandType() == Command.CANCEL ){
				resetState();
			}
			return;
		}
		if(this.state == 1){
			if( c.getCommandType() == Command.OK ){
				this.serverIndex  = (short)this.serverGroup.getSelectedIndex();
				this.serverName = this.serverGroup.getString(this.serverIndex);
				// No request is needed here; the chosen server name is kept for the validation
				// URL.
				this.state = 2; showForm();
			}else if( c.getCommandType() == Command.CANCEL ){
				this.state = 0; showForm();
			}
			return;
		}
		if(this.state == 2){
			if( c.getCommandType() == Command.OK ){
				account = this.accountField.getString();
				// An empty account rebuilds the form in state 2 with a new, empty field.
				if(this.account == null || this.account.equals("") ){
					this.state = 2; showForm();
					return;
				}
				// Area, server and account are each percent-encoded before they go into the
				// validation query.
				StringBuffer sb = new StringBuffer("/legendlite1/ValiProp.asp?GameArea=");
				sb.append(encodeUrl(this.areaName));
				sb.append("&GameGroup=");
				sb.append(encodeUrl(this.serverName));
				sb.append("&GameRole=");
				sb.append(encodeUrl(this.account));
				sb.append("&IsUTF8=111");
				this.requestPath = sb.toString();
				display.setCurrent(this.screen);
				this.state = 3;
				new Thread(this).start();

			}else if( c.getCommandType() == Command.CANCEL ){
				this.state = 1; showForm();
			}
			return;
		}
		if(this.state == 3){
			if( c.getCommandType() == Command.OK || c.getCommandType() == Command.CANCEL ){
				resetState();
			}
			return;
		}
		if(this.state == 4){
			if( c.getCommandType() == Command.OK || c.getCommandType() == Command.CANCEL ){
				resetState();
			}
			return;
		}
	}
	
	/**
	 * Drops every form and reply field and hands control back to the screen with screenState 3.
	 */
	private final void resetState(){
		form = null;
		this.accountField = null;
		this.areaGroup = null;
		this.serverGroup = null;
		this.message = null;
		this.areaNames = null;
		this.serverNames = null;
		this.areaName = null;
		this.serverName = null;
		this.account = null;
		this.requestPath = null;
		// Asks the VM to collect the forms and strings dropped above.
		System.gc();
		this.screen.needsRedraw = true;
		this.screen.screenState = 3;
		display.setCurrent( this.screen );
	}
	
	/**
	 * Builds a new form on every call, with OK and CANCEL bound to commandAction. States 0 and 1
	 * need areaNames or serverNames to be set already.
	 */
	private final void showForm(){
		this.form = null;
		this.form = new Form("道具验证");
		this.form.addCommand(new Command("确定", Command.OK, 1));
		this.form .addCommand(new Command("返回", Command.CANCEL, 1));
		this.form .setCommandListener(this);
		switch(this.state){
		case 0:
			this.areaGroup = new ChoiceGroup("请选择游戏区域",ChoiceGroup.EXCLUSIVE, this.areaNames, null);
			// The saved index keeps the earlier choice when the user comes back with "返回", while
			// the new list still holds it.
			if (this.areaIndex < this.areaNames.length) this.areaGroup.setSelectedIndex(this.areaIndex, true);
			this.form.append(this.areaGroup);
			break;
		case 1:
			this.serverGroup = new ChoiceGroup("请选择游戏服务器",ChoiceGroup.EXCLUSIVE, this.serverNames, null);
			if (this.serverIndex < this.serverNames.length) this.serverGroup.setSelectedIndex(this.serverIndex, true);
			this.form.append(this.serverGroup);
			break;
		case 2:
			// Empty field that accepts at most 20 characters.
			this.accountField = new TextField("", null, 20, TextField.ANY);
			this.form.append("请输入您的传奇帐号:");
			this.form.append(this.accountField);
			break;
		case 3:
			this.form.append(this.message);
			break;
		case 4:
			this.form.append("无法连接网络，请检查网络连接。");
			break;
		}

		display.setCurrent(this.form);
	}

	/**
	 * Form-style URL encoding of the value's UTF-8 bytes: "a b" becomes "a+b". It returns "" if
	 * the encoding throws.
	 */
	private static String encodeUrl(String value)
	{
		StringBuffer sb = new StringBuffer();
		try{
			byte[] bytes = value.getBytes("UTF-8");

			for (int i = 0; i < bytes.length; i++)
			{
				// Letters, digits and the characters * . - _ pass through unchanged; every other
				// byte is escaped.
				if (((bytes[i]<'a')||(bytes[i]>'z'))&&((bytes[i]<'A')||(bytes[i]>'Z'))&&((bytes[i]<'0')||(bytes[i]>'9'))&&bytes[i]!='*'&&bytes[i]!='.'&&bytes[i]!='-'&&bytes[i]!='_'){
					if (bytes[i]==' ')
					{
						sb.append('+');
					}else{
						sb.append("%");
						// A negative byte widens to "ffffffXX", so substring(6) keeps the last two
						// hex digits. For example, (byte)0xE4 gives "e4"; a byte below 0x10 gets a
						// leading "0".
						sb.append((bytes[i]<0) ? Integer.toHexString(bytes[i]).substring(6) : (bytes[i]<16 ? "0" : "") + Integer.toHexString(bytes[i]));
					}
				}else{
					// These bytes are ASCII, so the cast gives back the same character.
					sb.append((char)bytes[i]);
				}
			}
		}catch(Exception e){
			return "";
		}

		return sb.toString();
	}
}
