/*
 * Treats the first Person row stored with LitePal as the logged-in user; clear deletes every
 * Person row, so afterwards getCurrentUser returns null.
 */
package app.collection;

import com.alnotix.www.collectionsdataproject.bean.Person;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * @desc 当前登录用户（LitePal 中保存的 Person）
 */

public class UserSession {

    /** 当前登录用户，未登录时为 null */
    public static Person getCurrentUser() {
        List<Person> people = DataSupport.findAll(Person.class);
        if (people == null || people.isEmpty()) {
            return null;
        }
        return people.get(0);
    }

    /** 退出登录：删除登录缓存数据 */
    public static void clear() {
        DataSupport.deleteAll(Person.class);
    }
}
