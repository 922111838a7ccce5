/*
 * Keeps the logged-in user's account, type and node in memory, with a company that stays null
 * until setCompany is called.
 */
package droid.juning.li.transport.val;

/**
 * 本地保存已登陆用户信息
 */
public class LoginUser {

    // 全局用户,[注意] 业务上的全局用户区分为(用户名-节点)
    private String user;
    private String name;
    private String company; // 公司信息
    private String type;
    private int node;

    public LoginUser(String user, String type, int node) {
        this.user = user;
        // Joins account and node only for a positive node: "admin" with node 2 gives "admin-2",
        // and with node 0 gives "admin".
        this.name = node > 0 ? user + "-" + node : user;
        this.type = type;
        this.node = node;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getNode() {
        return node;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
