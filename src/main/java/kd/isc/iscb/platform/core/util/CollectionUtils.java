/*
 * Null-tolerant helpers that test emptiness of collections, coerce arbitrary objects into List,
 * Set or Map forms, and render them as bounded strings. toString and copyArray work together to
 * cap how many elements are printed.
 */
package kd.isc.iscb.platform.core.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

public class CollectionUtils 
{
    
    /**
     * 判断一个数组是否为空
     * @param array 数组数据
     * @return 判断结果
     */
    public static boolean isEmpty(Object[] array)
    {
        // Null and zero length are both treated as empty.
        return array == null || array.length == 0;
    }
    
    /**
     * 判断一个集合是否为空
     * @param collection 集合数据
     * @return 判断结果
     */
    public static boolean isEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }
    
    public static boolean isEmpty(Map<?,?> map)
    {
        return map == null || map.isEmpty();
    }

    /**
     * 将一个对象转换为List对象
     * @param data 数据
     * @return List
     * @throws IllegalArgumentException 对象为null {@code IllegalArgumentException}
     */
    public static List toList(Object data)
    {
        if(data == null)
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为list对象。","CollectionUtils_0",
					"isc-iscb-platform-core"));
        // A List is returned as-is, not copied, so later changes through either reference are
        // shared.
        if(data instanceof List)
            return (List)data;
        else if (data instanceof Collection)
            return new ArrayList((Collection) data);
        else if (data instanceof Object[])
        {
            // Arrays.asList yields a fixed-size view backed by the array, so add and remove throw
            // UnsupportedOperationException.
            return Arrays.asList(( Object[]) data);
        }
        else
        {
            // Any other single value becomes an immutable one-element list.
            return Collections.singletonList(data);
        }
    }

    /**
     * 将一个对象转换为Set对象
     * @param data 数据
     * @return {@code Set}
     * @throws IllegalArgumentException 对象为null {@code IllegalArgumentException}
     */
    public static Set toSet(Object data)
    {
        if(data == null)
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数data为空，无法转为Set对象。","CollectionUtils_1",
					"isc-iscb-platform-core"));
        if(data instanceof Set)
            return (Set)data;
        else if (data instanceof Collection)
            return new HashSet((Collection) data);
        else if (data instanceof Object[])
        {
            return new HashSet(Arrays.asList(( Object[]) data));
        }
        else
        {
            // A non-collection value becomes an immutable one-element set.
            return Collections.singleton(data);
        }
    }

    /**
     * 将一个对象转换为Map对象<br/>
     * 比如：<br/>
     * CollectionUtils.toMap(<br/>
     *  "field1",1,<br/>
     *  "field2",2<br/>
     * );<br/>
     * @param args Map构造参数
     * @return {@code Map}
     * @throws IllegalArgumentException 参数为奇数个 {@code IllegalArgumentException}
     */
    public static Map<Object,Object> toMap(Object... args)
    {
        if (args == null || args.length == 0)
        {
            // An empty call returns an immutable empty map, unlike the mutable HashMap built
            // otherwise.
            return Collections.emptyMap();
        }
        int length = args.length;
        if (length % 2 != 0)
        {
            throw new IllegalArgumentException(String.format(
			ResManager.loadKDString("Map构造参数应为偶数个，当前个数为:%s", "CollectionUtils_5", "isc-iscb-platform-core"),
			length));
        }
        Map<Object,Object> map=new HashMap<Object,Object>(length);
        // Arguments are read in key/value pairs, so toMap("a",1,"b",2) gives {a=1, b=2}. A
        // repeated key keeps its last value.
        for (int i = 0; i < args.length; i+=2)
        {
            Object key = args[i];
            Object value = args[i+1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * 转成字符串类型，最多获取前Integer.MAX_VALUE个元素。
     * @param data 数据
     * @return {@code String}
     */
    public static String toString(Object data){
    	return toString(data,Integer.MAX_VALUE);
    }

    /**
     * 转成字符串类型，最多获取前设置个元素。
     * @param data 数据
     * @param limit 最多元素个数
     * @return {@code String}
     */
    public static String toString(Object data,int limit){
        if (data == null)
        {
            return "null";
        }
        else if (data instanceof List) {
            List<?> list = (List<?>)data;
            // Lists, arrays and sets are cut to their first limit elements before printing. A Map
            // is written as JSON and ignores the limit.
            Object[] b=copyArray(list.toArray(),limit);
            return Arrays.toString(b);
        }else if(data instanceof Object[]){
            Object[] b=copyArray((Object[]) data,limit);
            return Arrays.toString(b);
        }else if (data instanceof Set) {
            Set<?> set=(Set<?>)data;
            Object[] b=copyArray(set.toArray(),limit);
            return Arrays.toString(b);
        }else if (data instanceof Map) {
            return JSON.toJSONString(data);
        }else {
            return data.toString();
        }
    }
    public static Object[] copyArray(Object[] a, int limit){
        if(limit < 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("限制数值不能为负值：%s",
					"CollectionUtils_4", "isc-iscb-platform-core"), limit));
        }
        // When nothing needs trimming, the same array instance is returned rather than a copy.
        if (limit >= a.length) {
            return a;
        } else {
            // With 5 elements and a limit of 2, the first 2 are copied into a new array.
            int length = Math.min(limit, a.length);
            Object[] b = new Object[length];
            System.arraycopy(a, 0, b, 0, length);
            return b;
        }
    }


}
