/*
 * Imports five bundled spreadsheet address books from the app assets into the local databases. It
 * does this on the first run, and again whenever a name saved in the SharedPreferences file
 * "CLOUD_CONTACT" is not among the five names now in the string resources. load reads the resource
 * names and decides from the loadToLocal flag and compareAssetsXlsName whether to import. If so,
 * it starts InitLoadToLocalToDBTask and saves the names. The task parses assets 1.xls to 5.xls
 * with readExcel off the main thread, turning each into a CloudContactFileBean and a list of
 * CloudContactorBeans that the DAOs store. It then clears loadToLocal, sets execInitTask and
 * broadcasts an "execInitTask" intent.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

public class LoadToLocalManager {
	
	private static final String TAG = LoadToLocalManager.class.getSimpleName();
	
	private Context mContext;
	/**
	 * Display names of the five bundled address books, filled from string resources by
	 * getResourcesAssetsXlsName; they stay null until load has called it, and compareAssetsXlsName
	 * and initAssetsXlsName read them.
	 */
	private String assetsXlsName1;
	private String assetsXlsName2;
	private String assetsXlsName3;
	private String assetsXlsName4;
	private String assetsXlsName5;
	public LoadToLocalManager(Context context) {
		mContext = context;
	}
	
	public void load(){
		getResourcesAssetsXlsName();
		SharedPreferences settings =  mContext.getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		// loadToLocal defaults to true, so a first run always imports.
		boolean loadToLocal = settings.getBoolean("loadToLocal", true);
		if(loadToLocal){
			/**初始化导入本地数据库*/
			new InitLoadToLocalToDBTask().execute();
			// The names are saved as soon as the task is started, without waiting for it to
			// finish.
			initAssetsXlsName();//把5个内置通讯录的name保存进本地
		}else{
			// Otherwise an import happens only when the saved names differ from the current five;
			// loadToLocal must be set back to true first, because the task rereads it and imports
			// only when it is true.
			if(compareAssetsXlsName() != 0){
				// commit writes synchronously, so the flags are stored before the task is started
				// on the next line.
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("loadToLocal", true);
                e.putBoolean("noDelInlayContacts", true);
                e.commit();
				/**初始化导入本地数据库*/
                new InitLoadToLocalToDBTask().execute();
                initAssetsXlsName();//把5个内置通讯录的name保存进本地
			}
		}
	}
	
	/**比较本地5个内置的xlsName是否等于保存进本地的*/
	private int compareAssetsXlsName(){
		// Returns 0 when each of the five saved names equals one of the five resource names, in
		// any order, and -1 otherwise. A key never saved reads as "0", so before the first save
		// the result is -1 unless a resource name is itself "0".
		int tag = -1;
		SharedPreferences settings =  mContext.getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		String shareAssetsXlsName1 = settings.getString("assetsXlsName1", "0");
		String shareAssetsXlsName2 = settings.getString("assetsXlsName2", "0");
		String shareAssetsXlsName3 = settings.getString("assetsXlsName3", "0");
		String shareAssetsXlsName4 = settings.getString("assetsXlsName4", "0");
		String shareAssetsXlsName5 = settings.getString("assetsXlsName5", "0");
		 if((assetsXlsName1.equals(shareAssetsXlsName1) || assetsXlsName2.equals(shareAssetsXlsName1) || assetsXlsName3.equals(shareAssetsXlsName1) || assetsXlsName4.equals(shareAssetsXlsName1) || assetsXlsName5.equals(shareAssetsXlsName1))
				 && (assetsXlsName1.equals(shareAssetsXlsName2) || assetsXlsName2.equals(shareAssetsXlsName2) || assetsXlsName3.equals(shareAssetsXlsName2) || assetsXlsName4.equals(shareAssetsXlsName2) || assetsXlsName5.equals(shareAssetsXlsName2))
				 && (assetsXlsName1.equals(shareAssetsXlsName3) || assetsXlsName2.equals(shareAssetsXlsName3) || assetsXlsName3.equals(shareAssetsXlsName3) || assetsXlsName4.equals(shareAssetsXlsName3) || assetsXlsName5.equals(shareAssetsXlsName3))
				 && (assetsXlsName1.equals(shareAssetsXlsName4) || assetsXlsName2.equals(shareAssetsXlsName4) || assetsXlsName3.equals(shareAssetsXlsName4) || assetsXlsName4.equals(shareAssetsXlsName4) || assetsXlsName5.equals(shareAssetsXlsName4))
				 && (assetsXlsName1.equals(shareAssetsXlsName5) || assetsXlsName2.equals(shareAssetsXlsName5) || assetsXlsName3.equals(shareAssetsXlsName5) || assetsXlsName4.equals(shareAssetsXlsName5) || assetsXlsName5.equals(shareAssetsXlsName5))
		 ){
			 tag = 0;
		 }
		return tag;
	}
	
	/**从资源文件中获取5个xlsName */
	private void getResourcesAssetsXlsName(){
		assetsXlsName1 = mContext.getResources().getString(R.string.local_assets_xls_name_1);
		assetsXlsName2 = mContext.getResources().getString(R.string.local_assets_xls_name_2);
		assetsXlsName3 = mContext.getResources().getString(R.string.local_assets_xls_name_3);
		assetsXlsName4 = mContext.getResources().getString(R.string.local_assets_xls_name_4);
		assetsXlsName5 = mContext.getResources().getString(R.string.local_assets_xls_name_5);
	}
	
	/**把5个内置通讯录的name保存进本地*/
	private void initAssetsXlsName(){
		// Stores the current five names under the keys assetsXlsName1 to assetsXlsName5, the same
		// keys compareAssetsXlsName reads.
		SharedPreferences settings =  mContext.getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
        e.putString("assetsXlsName1", assetsXlsName1);
        e.putString("assetsXlsName2", assetsXlsName2);
        e.putString("assetsXlsName3", assetsXlsName3);
        e.putString("assetsXlsName4", assetsXlsName4);
        e.putString("assetsXlsName5", assetsXlsName5);
        e.commit();
	}
	
	private void initLoadToLocal() {
		/**获取5个内置通讯录的name*/
		String assetsXlsName1 = mContext.getResources().getString(R.string.local_assets_xls_name_1);
		String assetsXlsName2 = mContext.getResources().getString(R.string.local_assets_xls_name_2);
		String assetsXlsName3 = mContext.getResources().getString(R.string.local_assets_xls_name_3);
		String assetsXlsName4 = mContext.getResources().getString(R.string.local_assets_xls_name_4);
		String assetsXlsName5 = mContext.getResources().getString(R.string.local_assets_xls_name_5);
		/**把1-5.xls文件解析出来并保存*/
		readExcel(assetsXlsName1,1);
		readExcel(assetsXlsName2,2);
		readExcel(assetsXlsName3,3);
		readExcel(assetsXlsName4,4);
		readExcel(assetsXlsName5,5);
	}

	 public boolean readExcel(String xlsName,int num) {
	    	boolean imported = false;
	        try {
	        	  // Only sheet 0 is read, and each row is read over exactly the first 19 columns,
	        	  // whatever the sheet's own column count.
	        	  InputStream is = mContext.getResources().getAssets().open(num+".xls");
	              Workbook rwb = Workbook.getWorkbook(is); 
	              //本文件只有一个sheet
	              rwb.getNumberOfSheets();  
	              Sheet sheet = rwb.getSheet(0); 
	              int rows = sheet.getRows(); 	            
	              sheet.getColumns();
	              //只读取前19列
	              int columns = 19;
	              
	              // The file record gets fixed field values; its id is "123454321" followed by
	              // num, e.g. num 3 gives "1234543213".
	              CloudContactFileBean file = new CloudContactFileBean();
	              file.setName(xlsName);
	    		  file.setOwner("");
	    		  file.setOwnerMobile("");
	    		  file.setProperty("1");
	    		  file.setShareType("2");
	    		  file.setDownFlag(1);
	    		  file.setCloud("0");
	    		  file.setFileId("123454321"+num);
	    		  List<CloudContactorBean> contactorBeansList = new ArrayList<CloudContactorBean>();
	            // Row 0 is the header. A row whose first cell is empty counts as blank and is
	            // skipped, so the name column decides whether a row becomes a contact.
	            for (int i = 0; i < rows; i++) {	               
	                if(i == 0)continue;//跳过表头
	                /**
	                 * 判断如果只是换行没有数据，排除
	                 */
	                if("".equals(sheet.getCell(0, i).getContents())){
	                	continue;
	                }
	                if(sheet.getCell(0, i).getContents()==null){
	                	continue;
	                }
	                CloudContactorBean contactorBean = new CloudContactorBean();
	                // Contact ids append the row index to the file id, e.g. row 7 of file
	                // "1234543213" gives "12345432137".
	                contactorBean.setId(file.getFileId()+i);
	                // Column j fills one field: 0 name, 1 to 3 mobiles, 4 office, 5 home, 6 other
	                // phone, 7 and 8 mail, 9 and 10 IM, 11 to 13 weibo, 14 post, 15 address, 16
	                // company, 17 department, 18 notes.
	                for (int j = 0; j < columns; j++) {
	                  	switch(j){
                		case 0:
                			contactorBean.setName(sheet.getCell(j, i).getContents());
                			break;
                		case 1:
                			contactorBean.setMobile(sheet.getCell(j, i).getContents());
                			break;
                		case 2:
                			contactorBean.setMobile2(sheet.getCell(j, i).getContents());
                			break;
                		case 3:
                			contactorBean.setMobile3(sheet.getCell(j, i).getContents());
                			break;
                		case 4:
                			contactorBean.setOffice_call(sheet.getCell(j, i).getContents());
                			break;
                		case 5:
                			contactorBean.setHome_call(sheet.getCell(j, i).getContents());
                			break;
                		case 6:
                			contactorBean.setOther_call(sheet.getCell(j, i).getContents());
                			break;
                		case 7:
                			contactorBean.setMailbox1(sheet.getCell(j, i).getContents());
                			break;
                		case 8:
                			contactorBean.setMailbox2(sheet.getCell(j, i).getContents());
                			break;
                		case 9:
                			contactorBean.setIm1(sheet.getCell(j, i).getContents());
                			break;
                		case 10:
                			contactorBean.setIm2(sheet.getCell(j, i).getContents());
                			break;
                		case 11:
                			contactorBean.setWeibo1(sheet.getCell(j, i).getContents());
                			break;
                		case 12:
                			contactorBean.setWeibo2(sheet.getCell(j, i).getContents());
                			break;
                		case 13:
                			contactorBean.setWeibo3(sheet.getCell(j, i).getContents());
                			break;
                		case 14:
                			contactorBean.setPost(sheet.getCell(j, i).getContents());
                			break;
                		case 15:
                			contactorBean.setAddress(sheet.getCell(j, i).getContents());
                			break;
                		case 16:
                			contactorBean.setCompany(sheet.getCell(j, i).getContents());
                			break;
                		case 17:
                			contactorBean.setDepartment(sheet.getCell(j, i).getContents());
                			break;
                		case 18:
                			contactorBean.setNotes(sheet.getCell(j, i).getContents());
                			break;
                		}
	                }
	                contactorBean.setFileId(file.getFileId());
	                contactorBeansList.add(contactorBean);
	            }
	            
	            rwb.close();
	            // The card count is the number of rows kept, as a string.
	            file.setCards(contactorBeansList.size()+"");
	            loadToLocalAddToDB(file, contactorBeansList);
	            imported = true;
	        } catch (Exception e) {
	        	// Any exception, such as a missing asset or an unreadable workbook, makes the
	        	// method return false with nothing logged. Storing happens only after every row is
	        	// read, so an error during parsing stores nothing for this file.
	        	imported = false;
	        }
	        return imported;
	    }
	 
	 /**
		 * 把excel文件信息放入本地通讯录数据库
		 * @param file
		 * @param contactorBeansList
		 */
		public void loadToLocalAddToDB(CloudContactFileBean file,final List<CloudContactorBean> contactorBeansList) {
			// The file record is written on every call. Contacts are written only when none are
			// stored yet under this file id, so repeating an import does not add them twice.
			new CloudContactFileDao(mContext).addOneToDB(file,"0");
			if(contactorBeansList != null){

				List<CloudContactorBean> contactorBeansTempList = new CloudContactDao(mContext).getCloudContactList(file.getFileId());
				if(contactorBeansTempList.size() == 0){
					new CloudContactDao(mContext).addToDB(contactorBeansList,file.getFileId());//把cloudContactorBeanList存到本地	
				}	
			} 
		}
		
		/**
		 * Runs the import off the main thread. doInBackground checks loadToLocal again before
		 * importing. onPostExecute runs on the main thread and, only when the flag is still true,
		 * clears it, sets execInitTask and sends the broadcast.
		 */
		class InitLoadToLocalToDBTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences settings =  mContext.getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				boolean loadToLocal = settings.getBoolean("loadToLocal", true);
				if(loadToLocal){
					/**初始化导入本地数据库*/
					initLoadToLocal();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				SharedPreferences settings =  mContext.getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				boolean loadToLocal = settings.getBoolean("loadToLocal", true);
				if(loadToLocal){
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("loadToLocal", false);
					e.putBoolean("execInitTask", true);
					e.commit();
					//异步读取联系人后通知联系人界面刷新
					sendExecInitTaskBroadcast();
				}
			}
		}
		
		public void sendExecInitTaskBroadcast()
		{
			// The broadcast carries only the action "execInitTask", with no extras, and is sent
			// through mContext.
			Intent intent = new Intent();
	        intent.setAction("execInitTask");
	        mContext.sendBroadcast(intent);
		}
}
