package com.cn21.android.cloudaddressbook.dao;

import java.io.Serializable;

/**
 * 所有Dao的抽象，定义了基本的CRUD方法.
 * 
 * 主键PK要求是可序列化的
 * 
 */
public interface IDataBaseDao<T, PK extends Serializable> {

	/**
	 * 新建对象并插入到数据库中
	 * 
	 * @param entity
	 */
	public long insert(T entity) throws Exception;

	/**
	 * 根据主键获取对应实体,如果为复合主键，请自行变型使用.
	 * 
	 * @param id
	 */
	public abstract T find(PK id);

	/**
	 * 根据主键删除对应实体
	 * 
	 * @param ids
	 */
	public abstract void remove(PK... ids);

	/**
	 * 修改对应的内容
	 * 
	 * @param entity
	 */
	public void update(T entity) throws Exception;

	/**
	 * 获取DAO操作实体的总数, 如果不从0开始，请自行变型使用
	 */
	public Long getCount();

}
