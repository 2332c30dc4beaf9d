/*
 * Guards SQL run through the SQL connector with a per-table whitelist: checkPermission sorts a
 * statement by its leading keyword, extracts the table name and applies one rule per operation.
 * TRUNCATE is always checked and SELECT is never checked. INSERT is checked only when the
 * enable_self_table_acl parameter is on. UPDATE and DELETE must contain a WHERE keyword and are
 * then checked when that parameter is on. Grants come from T_ISC_TABLE_ACL and are loaded once per
 * account into a static cache that stays until clearCache is called, with fixed table-name
 * prefixes as a fallback. save writes grants into the same table but leaves the cache untouched.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Triple;

/**
 * 这里对SQL连接器操作的表进行权限验证。
 * 权限配置保存在T_ISC_TABLE_ACL表中。白名单机制。
 */
public class SelfTableACL
{
	public enum Op
	{
		SELECT,
		INSERT,
		UPDATE,
		DELETE,
		TRUNCATE
	}

	/**
	 * 检查是否有访问权限
	 */
	public static void checkPermission( String sql )
	{
		// p holds the operation, the table name parsed from the uppercased text and the SQL text,
		// in that order.
		Triple<Op, String, String> p = parseSQL( sql );
		switch ( p.getA() )
		{
			case TRUNCATE:
				checkPermission( p );
				break;
			case INSERT:
				if ( isEnabled() )
					checkPermission( p );
				break;
			case SELECT:
				break;
			default:
				checkWhere( p );
				if ( isEnabled() )
					checkPermission( p );
				break;
		}
	}

	private static void checkWhere( Triple<Op, String, String> p )
	{
		String sql = p.getC().toUpperCase( Locale.ENGLISH );
		// The scan starts at 6, past the six letters of UPDATE or DELETE, and accepts the first
		// WHERE with a separator on both sides; DELETE FROM T WHERE(ID=1) passes on the space
		// before and the parenthesis after, while UPDATE T SET NOWHERE=1 fails because the O
		// before WHERE is no separator and no later match exists.
		for ( int i = 6, j; ( i = sql.indexOf( "WHERE", i ) ) > 0; i = j )
		{
			j = i + 5;
			// A WHERE at the very end of the text has no following character, so the scan stops
			// and the statement is rejected.
			if ( j >= sql.length() )
				break;
			if ( isSeparator( sql.charAt( i - 1 ) ) && isSeparator( sql.charAt( j ) ) )
				// found "WHERE" keyword which is wrapped by separators.
				return;
		}

		throw new IscBizException( String.format( ResManager.loadKDString( "SQL语句中没有WHERE条件，SQL是：%1$s。", "SelfTableACL_1", "isc-iscb-platform-core" ), p.getC() ) );
	}

	/**
	 * Characters that may border WHERE: anything up to and including the space (so tabs and line
	 * breaks count), a double quote, a question mark left by a placeholder, a backtick and an
	 * opening parenthesis.
	 */
	private static boolean isSeparator( char c )
	{
		if (c <= ' ')
			return true;
		if (c == '"')
			return true;
		if (c == '?')//like col=?
			return true;
		if (c == '`')
			return true;
		if (c == '(')
			return true;
		return false;
	}

	private static void checkPermission( Triple<Op, String, String> p )
	{
		if ( !isValid( p.getA(), p.getB() ) )
			throw new IscBizException( String.format( ResManager.loadKDString( "数据表（%1$s）不允许（%2$s）直接访问。", "SelfTableACL_0", "isc-iscb-platform-core" ), p.getB(), p.getA() ) );
	}

	public static boolean isEnabled()
	{
		// The cached app parameter, converted by D.x, decides whether INSERT, UPDATE and DELETE
		// are whitelisted at all.
		return D.x( AppParameterServiceHelper.getParameterFromCache( "enable_self_table_acl" ) );
	}

	private static Triple<Op, String, String> parseSQL( String sql0 )
	{
		sql0 = D.s( sql0 );
		if ( sql0 == null )
			throw new NullPointerException( "SQL is null." );
		String sql = sql0.toUpperCase( Locale.ENGLISH );

		// Keywords are matched on the uppercased copy, so lower-case SQL is classified the same
		// way; DELETE is passed to getFromSelect, the same extractor SELECT uses.
		if ( sql.startsWith( "SELECT" ) )
			return new Triple<>( Op.SELECT, kd.isc.iscb.util.connector.server.Util.getFromSelect( sql ), sql0 );
		if ( sql.startsWith( "UPDATE" ) )
			return new Triple<>( Op.UPDATE, kd.isc.iscb.util.connector.server.Util.getFromUpdate( sql ), sql0 );
		if ( sql.startsWith( "DELETE" ) )
			return new Triple<>( Op.DELETE, kd.isc.iscb.util.connector.server.Util.getFromSelect( sql ), sql0 );
		if ( sql.startsWith( "INSERT" ) )
			return new Triple<>( Op.INSERT, kd.isc.iscb.util.connector.server.Util.getFromInsert( sql ), sql0 );
		// Everything after the prefix is taken as the table name, e.g. truncate table t_demo gives
		// T_DEMO.
		if ( sql.startsWith( "TRUNCATE TABLE " ) )
			return new Triple<>( Op.TRUNCATE, sql.substring( "TRUNCATE TABLE ".length() ).trim(), sql0 );

		//remove leading /* ... */ comment
		if ( sql.startsWith( "/*" ) )
		{
			// The comment is cut from the text in the caller's casing and parsing starts again, so
			// several stacked leading comments are all removed and the Triple carries the SQL
			// without them.
			sql = sql0.substring( sql0.indexOf( "*/", 2 ) + 2 ).trim();
			return parseSQL( sql );
		}

		// Any other leading keyword is refused outright.
		throw new IllegalArgumentException( sql0 );
	}

	private static boolean isValid( Op op, String table_name )
	{
		// The ACL and parameter tables may only be read, whatever the grants say, so the whitelist
		// and its switch cannot be changed through this connector.
		if ( table_name.contains( "T_ISC_TABLE_ACL" ) || table_name.contains( "T_ISC_APP_PARAMS" ) )
			return Op.SELECT == op;

		String account = RequestContext.get().getAccountId();
		// The first check for an account loads its grants; later checks reuse that map until
		// clearCache removes it.
		Map<String, String> map = cache.get( account );
		if ( map == null )
		{
			cache.put( account, loadFromDB() );
			map = cache.get( account );
		}

		String ops = map.get( table_name );
		// A listed table ignores the prefix rule below; the test is a substring match on the
		// comma-separated list, e.g. INSERT,SELECT allows INSERT but not UPDATE.
		if ( ops != null )
			return ops.contains( op.name() );

		//允许INSERT/SELECT/UPDATE/DELETE而不允许TRUNCATE的表前缀表名列表。
		if ( table_name.startsWith( "T_ISC_" )
			|| table_name.startsWith( "T_ISCB_" )
			|| table_name.startsWith( "T_ISCX_" )
			|| table_name.startsWith( "T_DBC_" )
			|| table_name.startsWith( "T_DS_" )
			|| table_name.startsWith( "T_KEM_" )
			|| table_name.startsWith( "T_PBC_" ) )
			return Op.TRUNCATE != op;

		// Tables neither listed nor matching a prefix are denied.
		return false;
	}

	public static void clearCache( String accountId )
	{
		cache.remove( accountId );
	}

	private static Map<String, String> loadFromDB()
	{
		// Reads every ACL row on a separate connection, closed in finally even when the query
		// fails.
		Connection cn = TX.__getAloneConnection( "ISCB", true, "T_ISC_TABLE_ACL" );
		try
		{
			List<DataRow> rows = DbUtil.executeList( cn, "SELECT ftable_name,foperations FROM T_ISC_TABLE_ACL", Collections.emptyList(), Collections.emptyList() );
			Map<String, String> map = new HashMap<>( rows.size() );
			for ( DataRow row : rows )
			{
				String operations = (String) row.get( "foperations" );
				String table_name = (String) row.get( "ftable_name" );
				// Keys keep only the text before the first slash, uppercased, so t_demo/d1 and
				// T_DEMO/d2 merge into one T_DEMO entry.
				int i = table_name.indexOf( '/' );
				if ( 0 < i )
					table_name = table_name.substring( 0, i );
				table_name = table_name.toUpperCase( Locale.ENGLISH );
				operations = buildOperations( operations, map.get( table_name ) );
				map.put( table_name, operations );
			}
			return map;
		}
		finally
		{
			DbUtil.close( cn );
		}
	}

	/**
	 * Merges one row's operations into the entry built so far; existing INSERT,SELECT plus
	 * UPDATE,SELECT gives INSERT,SELECT,UPDATE, and with no entry yet the uppercased list is
	 * returned as is.
	 */
	private static String buildOperations( String operations, String existingOp )
	{
		operations = operations.toUpperCase( Locale.ENGLISH );
		if ( existingOp == null )
			return operations;
		if ( existingOp.contains( operations ) )
			return existingOp;
		StringBuilder sb = new StringBuilder( existingOp );

		for ( String s : operations.split( "," ) )
		{
			if ( !existingOp.contains( s ) )
				sb.append( ',' ).append( s );
		}

		return sb.toString();
	}

	/**
	 * Account id mapped to (uppercase table name mapped to comma-separated operations); a
	 * concurrent map because checks from many requests share it.
	 */
	private static final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();


	/**
	 * Stores a grant under the key tableName/bizDomain, inserting a row when none holds that key
	 * and otherwise overwriting its operations, so a save replaces rather than adds; the table
	 * name keeps the caller's casing until loadFromDB uppercases it.
	 */
	public static void save( String tableName, List<String> operations, String bizDomain )
	{
		operations = checkOperations( operations );
		checkBizDomain( bizDomain );
		String sql = "select foperations from T_ISC_TABLE_ACL where ftable_name=?;";
		Connection cn = TX.__getAloneConnection( "ISCB", false, "T_ISC_TABLE_ACL" );
		try
		{
			String dbOperations = D.s( DbUtil.executeScalar( cn, sql, Collections.singletonList( tableName + "/" + bizDomain ), Collections.singletonList( Types.VARCHAR ) ) );
			if ( dbOperations == null )
				insert( tableName, operations, bizDomain, cn );
			else
				update( tableName, operations, bizDomain, cn );

		} finally
		{
			DbUtil.close( cn );
		}
	}

	private static void checkBizDomain( String bizDomain )
	{
		if ( D.s(bizDomain) == null )
		{
			throw new KDBizException( ResManager.loadKDString("bizDomain不能为空。", "SelfTableACL_2", "isc-iscb-platform-core") );
		}
	}

	private static List<String> checkOperations( List<String> operations )
	{
		// Only the four DML operations are accepted and are returned uppercased, so TRUNCATE
		// cannot be granted through save.
		List< String > ops = Arrays.asList( "INSERT", "UPDATE", "DELETE", "SELECT" );
		List< String > upperOps = new ArrayList< String >( 4 );
		for(String op:operations)
		{
			String upperCase = op.toUpperCase( Locale.ENGLISH );
			if ( !ops.contains( upperCase ) )
			{
				throw new KDBizException( String.format( ResManager.loadKDString("操作不在允许范围:%s", "SelfTableACL_3", "isc-iscb-platform-core") , ops ) );
			}
			else
			{
				upperOps.add( upperCase );
			}
		}
		return upperOps;
	}

	private static void update( String tableName, List<String> param_operations, String bizDomain, Connection cn )
	{
		String sql = "update T_ISC_TABLE_ACL set foperations=?,fbiz_domain=? where ftable_name=?;";
		List< Object > values = new ArrayList<>( 3 );
		values.add( String.join( ",", param_operations ) );
		values.add( bizDomain );
		values.add( tableName+"/"+bizDomain );
		List< Integer > types = new ArrayList<>( 3 );
		types.add( Types.VARCHAR );
		types.add( Types.VARCHAR );
		types.add( Types.VARCHAR );
		DbUtil.executeUpdate( cn, sql, values, types );
	}

	private static void insert( String tableName, List<String> operations, String biz_domain, Connection cn )
	{
		// fid comes from IDService and fcreated_time from the current clock; foperations is the
		// list joined with commas.
		String sql = "insert into T_ISC_TABLE_ACL(fid,ftable_name,foperations,fcreated_time,fbiz_domain) values(?,?,?,?,?);";
		List< Object > values = new ArrayList<>( 5 );
		values.add( IDService.get().genLongId() );
		values.add( tableName+"/"+biz_domain );
		values.add( String.join( ",", operations ) );
		values.add( new Timestamp( System.currentTimeMillis() ) );
		values.add( biz_domain );

		List<Integer> types=Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR );
		DbUtil.executeUpdate( cn, sql, values,types );
	}
}
