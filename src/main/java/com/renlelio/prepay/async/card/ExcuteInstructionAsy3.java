/*
 * Runs a list of card instructions in the background through SpAppUtil, channel operations or
 * plain transmits, and stores each response in its Ins_Info. It stops at the first null or
 * non-"9000" reply. Progress reaches the handler as message 4014. The final "id,result,tag"
 * summary is kept in ins_resp_info and posted as 4015.
 */
package com.renlelio.prepay.async.card;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import cn.sysavex.wallet.sp.SpAppUtil;

import com.renlelio.base.utils.LogHelper;
import com.renlelio.prepay.business.model.card.Ins_Info;
import com.renlelio.prepay.widget.MessageSendUtil;

import java.util.List;

public class ExcuteInstructionAsy3 extends
		AsyncTask<String, String, String> {
	
	
	private List<Ins_Info> insList;	
	private Handler handler;
	private String resultFlag;
	private long index;
	private SpAppUtil app;
	private final static String TAG ="ExcuteInstructionAsy3";
	private String ins_resp_info = null;
	
	private String type;
 
     public ExcuteInstructionAsy3(Handler handler ,List<Ins_Info> insList,long index,String flag,Context context, SpAppUtil app) {
		super();	
		this.handler = handler;
		this.insList = insList;
		this.index =index;
		this.resultFlag = flag ;
		this.app = app;
		
	}
   
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}
	
	@Override
	protected String doInBackground(String... params) {	
	    // "true" is always passed in, so instructExecuteSSD returns "0000" and onPostExecute
	    // always takes the 4015 branch.
	    String flag="true";
	       		flag=instructExecuteSSD(flag);
		return flag;
	}
	
	/**
	 * 在 doInBackground(Params...)方法执行后执行
	 * */
	@Override
	protected void onPostExecute(final String rresult) {
		super.onPostExecute(rresult);
		if (rresult != null) {			
			MessageSendUtil.ProcessMessage(handler, 4015, ins_resp_info);
		} else{
			MessageSendUtil.ProcessMessage(handler, 4016, null);
		}

	}
	public  String instructExecuteSSD(String rresult) {
				
		// With index 0, one 4014 is sent before the loop, then another after each instruction that
		// succeeds.
		if(index==0){
			String responseStr = null;
			MessageSendUtil.ProcessMessage(handler, 4014,null);

			for(int i=0 ; i< insList.size() ; i++)
				{
					Ins_Info ins_Info = insList.get(i);
					String apdu = ins_Info.getInsReq();
					try {
						    // A SELECT-tagged instruction closes the current channel and opens a
						    // new one with the whole APDU.
						    if("SELECT".equals(ins_Info.getAtomtaskTag())){
						    	app.closeChannel();
							    responseStr = app.openChannel(apdu);
						    }else{
						    	if (apdu.startsWith("00A4")) {
								// For a select command the hex length byte at chars 8–9 gives the
								// AID size. For example "00A4040003A0B0C0" has Lc "03", so 3
								// bytes, and the AID is chars 10 to 16, "A0B0C0".
								String appliteId= apdu.substring(10, 10 + 2 * Integer.parseInt(apdu.substring(8, 10),16));
								Log.d("index 0 AID", appliteId);
							    responseStr = app.openChannel(appliteId);
							    }else{
							    responseStr = app.transmit(apdu);
						    }
						}
					// Null stores an empty result and a non-"9000" reply stores the reply; both
					// end the loop, and later instructions keep whatever result they already had.
					if(responseStr==null){
						//若返回null，响应码填空
						ins_Info.setResult("");
						break;
					}else if(!responseStr.endsWith("9000")){
						ins_Info.setResult(responseStr);
						break; 
					}
				} catch (Exception e) {
					LogHelper.e(TAG, "onPostExecute Exception===="+e.toString());
					e.printStackTrace();
					ins_Info.setResult("");
					break;
				}
					ins_Info.setResult(responseStr);
					MessageSendUtil.ProcessMessage(handler, 4014,null);
			}
					
					// The summary joins "id,result,tag" entries with ":", for example
					// "1,6F009000,SELECT:2,,PERSONALIZATION".
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < insList.size(); i++) {
						Ins_Info ins_Info = insList.get(i);
						if(i==0){
							sb.append(ins_Info.getAtomTaskId()+","+ins_Info.getResult()+","+ins_Info.getAtomtaskTag());
						}else{
							sb.append(":"+ins_Info.getAtomTaskId()+","+ins_Info.getResult()+","+ins_Info.getAtomtaskTag());
						}
					}
					ins_resp_info = sb.toString();
					LogHelper.d(TAG, "onPostExecute if ins_resp_info:"+ins_resp_info);						
			}else{
					String responseStr = null;
					for(int i=0 ; i< insList.size() ; i++){				
						Ins_Info ins_Info = insList.get(i);
						String apdu = ins_Info.getInsReq();
						try {
							// Here only PERSONALIZATION-tagged select commands reopen a channel on
							// the extracted AID; every other instruction is sent with transmit.
							if(ins_Info!=null&&ins_Info.getAtomtaskTag()!=null&&ins_Info.getAtomtaskTag().equals("PERSONALIZATION")){
								if (apdu.startsWith("00A4")) {
										LogHelper.d(TAG, "close SEChannel");				
									    app.closeChannel();	
									    int appElength = Integer.parseInt(apdu.substring(8, 10),16);									    
										LogHelper.d(TAG, "close APPChannel:"+apdu.substring(10, 10 + 2*appElength));
		
									    responseStr = app.openChannel(apdu.substring(10, 10 + 2*appElength ));	
										LogHelper.d(TAG, "close APPChannel result:"+responseStr);								   					   
								}else{
								    responseStr = app.transmit(apdu);
								}
							}else{
								 responseStr = app.transmit(apdu);
							}
							if(responseStr==null){
								//若返回null，响应码填空
								ins_Info.setResult("");
								break;
							}else if(!responseStr.endsWith("9000")){
								ins_Info.setResult(responseStr);
								break;
							}
						} catch (Exception e) {
							LogHelper.e(TAG, "onPostExecute exception else:"+e.toString());
							e.printStackTrace();
							ins_Info.setResult("");
							break;
						}
						ins_Info.setResult(responseStr);
						
					if(ins_Info!=null&&ins_Info.getAtomtaskTag()!=null&&ins_Info.getAtomtaskTag().equals("PERSONALIZATION")&&(resultFlag.equals("0")) ){
					}
					// For a PERSONALIZATION instruction with flag "1" the progress message carries
					// "100"; every other success sends 4014 with null.
					if(ins_Info!=null&&ins_Info.getAtomtaskTag()!=null&&ins_Info.getAtomtaskTag().equals("PERSONALIZATION")&&(resultFlag.equals("1")) ){
						MessageSendUtil.ProcessMessage(handler, 4014,"100");
					}else{
						MessageSendUtil.ProcessMessage(handler, 4014,null);
					}
				}
					LogHelper.d(TAG, "for apdu over ");
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < insList.size(); i++) {
						Ins_Info ins_Info = insList.get(i);
						if(i==0){
							sb.append(ins_Info.getAtomTaskId()+","+ins_Info.getResult()+","+ins_Info.getAtomtaskTag());
						}else{
							sb.append(":"+ins_Info.getAtomTaskId()+","+ins_Info.getResult()+","+ins_Info.getAtomtaskTag());
						}
					}
					ins_resp_info = sb.toString();
					LogHelper.d(TAG, "onPostExecute else ins_resp_info:"+ins_resp_info);					
			}
				// Non-null input gives "0000", null gives "1111".
				return (rresult != null ? "0000" : "1111");
				
		}
	
	}
