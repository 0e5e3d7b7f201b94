/*
 * Pulls pieces out of a response shaped as a RESPONSES array and then a PARAMS array, always
 * taking the first element of each. getValuesFromJson returns the ROW array and getValueFromJson
 * the PARAMS object, both under the key "data". getResultFromJson reads RETURNCD and RETURNDESC.
 * Missing keys or bad JSON are caught, so callers get an empty map or the default result instead
 * of an exception.
 */
package com.zj.appframework.tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * 获取返回的JSON结果格式
     *  MAP<String,Object> --> <data,Json>
     * @param result
     * @return
     */
    public static Map<String,Object> getValuesFromJson(String result){
        Map<String,Object> map = new HashMap<String, Object>();
        try{
            // Blank input skips parsing and returns an empty map.
            if (StringUtils.isNotBlank(result)){
                JSONObject json = new JSONObject(result);
                if(json!=null){
                    // getJSONArray and getJSONObject throw on a missing key or index rather than
                    // returning null, so any missing level ends in the catch with an empty map.
                    JSONObject json_responses = json.getJSONArray("RESPONSES").getJSONObject(0);
                    if(json_responses!=null){
                        JSONObject json_params = json_responses.getJSONArray("PARAMS").getJSONObject(0);
                        if(json_params!=null){
                            JSONArray json_row = json_params.getJSONArray("ROW");
                            map.put("data", json_row);
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 获取返回的JSON结果格式 针对一条数据进行json解析
     * MAP<String,Object> --> <data,Json>
     * @param result
     * @return
     */
    public static Map<String,Object> getValueFromJson(String result){
        Map<String,Object> map = new HashMap<String, Object>();
        try{
            // This method has no blank check, so empty input throws here and also yields an empty
            // map.
            JSONObject json = new JSONObject(result);
            if(json!=null){
                JSONObject json_responses = json.getJSONArray("RESPONSES").getJSONObject(0);
                if(json_responses!=null){
                    JSONObject json_params = json_responses.getJSONArray("PARAMS").getJSONObject(0);
                    if(json_params!=null){
                        map.put("data", json_params);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 获取返回的JSON提交状态结果格式
     * @param result
     * @return
     */
    public static String[] getResultFromJson(String result){
        String[] resultStr = new String[2];
        resultStr[0]= "0";
        // The result defaults to code "0" with a failure message. If RETURNCD is read but
        // RETURNDESC is missing, the code is updated while the default message stays.
        resultStr[1]="数据提交失败啦！请重新提交。";
        try{
            JSONObject json = new JSONObject(result);
            if(json!=null){
                JSONObject json_responses = json.getJSONArray("RESPONSES").getJSONObject(0);
                if(json_responses!=null){
                    resultStr[0]=json_responses.getString("RETURNCD");
                    resultStr[1]=json_responses.getString("RETURNDESC");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultStr;
    }
}
